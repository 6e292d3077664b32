/**
 * Marks the schema-versioning package with the project's Documentation annotation.
 */
@Documentation
package nl.garrivan.hibernate.schema;

import nl.garrivan.core.Documentation;
