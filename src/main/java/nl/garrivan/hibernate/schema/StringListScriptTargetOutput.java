/*
 * Collects each schema command Hibernate emits into an in-memory list; prepare empties it, so a
 * reused instance holds only the latest run's commands.
 */
package nl.garrivan.hibernate.schema;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.tool.schema.spi.ScriptTargetOutput;

/**
 * Stores all the scriptcommands in a List.
 */
final class StringListScriptTargetOutput implements ScriptTargetOutput {
   private List<String> commands = new ArrayList<>(); 
    
    @Override
    public void prepare() {
        this.commands.clear();
    }
    
    @Override
    public void accept(String command) {
        this.commands.add(command);
    }
    
    @Override
    public void release() {
        // nothing to do
    }

    List<String> getCommands() {
        // Returns the live list itself, so later changes show through.
        return this.commands;
    }
}
