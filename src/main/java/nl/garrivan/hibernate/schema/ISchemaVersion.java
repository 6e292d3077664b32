package nl.garrivan.hibernate.schema;

import nl.garrivan.hibernate.IEntity;

/**
 * Interface for an entity that stores the database's schema version and hash value. The schema hash value is a value computed based on the class entities present that
 * should be kept in sync with the database schema as hibernate maps it to database entities.
 */
public interface ISchemaVersion extends IEntity {
	public int getVersion();

	public void setVersion(int version);

	public int getSchemaHash();

	public void setSchemaHash(int schemaHash);
}
