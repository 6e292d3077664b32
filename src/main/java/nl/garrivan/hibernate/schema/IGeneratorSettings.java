/*
 * Supplies the implicit and physical naming strategies and the extra basic types that
 * SchemaGenerator applies each time it builds entity metadata for an operation.
 */
package nl.garrivan.hibernate.schema;

import java.util.List;

import org.hibernate.boot.model.naming.ImplicitNamingStrategy;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.type.BasicType;

/**
 * Predefines some settings that {@link SchemaGenerator} uses.
 */
public interface IGeneratorSettings {
	public ImplicitNamingStrategy getImplicitNamingStrategy();

	public PhysicalNamingStrategy getPhysicalNamingStrategy();

	public List<BasicType> getBasicTypes();
}
