package nl.garrivan.hibernate;

import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.boot.spi.InFlightMetadataCollector;
import org.hibernate.boot.spi.MetadataContributor;
import org.hibernate.engine.spi.NamedQueryDefinition;
import org.jboss.jandex.IndexView;

/**
 * Utility class containing a {@link MetadataContributor} that can be used to register Named Queries.
 */
public final class NamedQueryCollector implements MetadataContributor {
	/**
	 * A static list shared by every manager in the class loader, with no synchronization.
	 */
	private static final Collection<NamedQueryDefinition> NAMED_QUERY_DEFINITIONS = new ArrayList<>();

	/**
	 * Utility method to add a named query.
	 *
	 * @param namedQueryDefinition
	 *            A {@link NamedQueryDefinition}.
	 */
	public static void addNamedQuery(final NamedQueryDefinition namedQueryDefinition) {
		NAMED_QUERY_DEFINITIONS.add(namedQueryDefinition);
	}

	@Override
	public void contribute(final InFlightMetadataCollector metadataCollector, final IndexView jandexIndex) {
		for (final NamedQueryDefinition query : NAMED_QUERY_DEFINITIONS) {
			metadataCollector.addNamedQuery(query);
		}
		// Cleared after contributing, so a later build does not register the same queries twice.
		clear();
	}

	/**
	 * Clear the internal named queries.
	 */
	public static void clear() {
		NAMED_QUERY_DEFINITIONS.clear();
	}
}
