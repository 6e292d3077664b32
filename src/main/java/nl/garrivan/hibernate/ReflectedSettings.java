/*
 * Supplies schema-generation settings by reading fields of a Hibernate Configuration through
 * reflection. Each getter passes a field name to getFieldValue, which reads that field from the
 * stored Configuration. A failed read is logged and gives null, which getBasicTypes turns into an
 * empty list.
 */
package nl.garrivan.hibernate;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import nl.garrivan.core.Log;
import nl.garrivan.core.UnsafeCast;
import nl.garrivan.hibernate.schema.IGeneratorSettings;

import org.hibernate.boot.model.naming.ImplicitNamingStrategy;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.cfg.Configuration;
import org.hibernate.type.BasicType;
import org.slf4j.Logger;

/**
 * Implementation of {@link IGeneratorSettings} that reads the settings through reflection because one or more
 * properties are not publicly exposed.
 */
final class ReflectedSettings implements IGeneratorSettings {
	private static final Logger LOG = Log.getLogger();
	private final Configuration config;

	ReflectedSettings(final Configuration config) {
		this.config = config;
	}

	@Override
	public ImplicitNamingStrategy getImplicitNamingStrategy() {
		return getFieldValue(config, "implicitNamingStrategy");
	}

	@Override
	public PhysicalNamingStrategy getPhysicalNamingStrategy() {
		return getFieldValue(config, "physicalNamingStrategy");
	}

	@Override
	public List<BasicType> getBasicTypes() {
		final List<BasicType> result = getFieldValue(config, "basicTypes");
		// A failed read gives null, so callers of this getter get an empty list rather than null.
		return result == null ? Collections.emptyList() : result;
	}

	private static <T> T getFieldValue(final Configuration config,
									   final String fieldName) {
		try {
			// Only fields declared by the runtime class itself are found, not inherited ones.
			final Field field = config.getClass()
									  .getDeclaredField(fieldName);
			field.setAccessible(true);
			return UnsafeCast.cast(field.get(config));
		} catch (final IllegalArgumentException | ReflectiveOperationException | SecurityException e) {
			// The exception is logged at warn level and swallowed, and the caller gets null.
			LOG.warn("Could not read " + fieldName + " class, using default.", e);
			return null;
		}
	}
}
