/**
 * Applies the Documentation annotation to the package of the Hibernate timing wrappers.
 */
@Documentation
package nl.garrivan.hibernate.perf;

import nl.garrivan.core.Documentation;
