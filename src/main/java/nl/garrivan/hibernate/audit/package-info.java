/**
 * Marks the audit package with the core Documentation annotation.
 */
@Documentation
package nl.garrivan.hibernate.audit;

import nl.garrivan.core.Documentation;
