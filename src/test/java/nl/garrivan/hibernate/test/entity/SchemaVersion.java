/*
 * Entity holding a schema version number as its primary key and the hash of the script that built
 * the schema. SchemaManagerTest hands this class to SchemaManager and reads version and hash from
 * what the checks return.
 */
package nl.garrivan.hibernate.test.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import nl.garrivan.hibernate.schema.ISchemaVersion;

@Entity
public class SchemaVersion implements ISchemaVersion {
	/**
	 * As the primary key, each version number can have at most one row.
	 */
	@Id
	private int version;
	/**
	 * Compared with the hash of the create script; SchemaManagerTest overwrites it to make the
	 * database look outdated.
	 */
	private int schemaHash;

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public int getSchemaHash() {
		return schemaHash;
	}

	@Override
	public void setSchemaHash(int schemaHash) {
		this.schemaHash = schemaHash;
	}
}
