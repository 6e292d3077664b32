/*
 * Presents a StringListScriptTargetOutput to Hibernate's schema tooling as a script target, so
 * generated commands land in that in-memory list rather than in a file.
 */
package nl.garrivan.hibernate.schema;

import java.util.EnumSet;

import org.hibernate.tool.schema.TargetType;
import org.hibernate.tool.schema.spi.ScriptTargetOutput;
import org.hibernate.tool.schema.spi.TargetDescriptor;

/**
 * Wrapper for {@link StringListScriptTargetOutput} to use it as a script {@link TargetDescriptor}.
 */
final class StringListScriptTargetDescriptor implements TargetDescriptor {
    private final StringListScriptTargetOutput stringListOutput;
    
    StringListScriptTargetDescriptor(StringListScriptTargetOutput stringListOutput) {
        this.stringListOutput = stringListOutput;
    }

    @Override
    public EnumSet<TargetType> getTargetTypes() {
        // Only SCRIPT is reported, so the tooling is not asked to run the statements against a
        // database.
        return EnumSet.of(TargetType.SCRIPT);
    }

    @Override
    public ScriptTargetOutput getScriptTargetOutput() {
        return this.stringListOutput;
    }
}
