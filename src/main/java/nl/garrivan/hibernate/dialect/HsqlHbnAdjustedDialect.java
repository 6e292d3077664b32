/*
 * Makes the HSQL dialect report that constraints should not be dropped.
 */
package nl.garrivan.hibernate.dialect;

import org.hibernate.dialect.HSQLDialect;

/**
 * Disable dropping of constraints.
 */
public class HsqlHbnAdjustedDialect extends HSQLDialect {
    @Override
    public boolean dropConstraints() {
        return false;
    }
}
