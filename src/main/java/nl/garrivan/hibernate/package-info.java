/**
 * Applies the Documentation annotation to the whole nl.garrivan.hibernate package.
 */
@Documentation
package nl.garrivan.hibernate;

import nl.garrivan.core.Documentation;
