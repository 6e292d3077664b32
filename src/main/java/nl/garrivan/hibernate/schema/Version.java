package nl.garrivan.hibernate.schema;

/**
 * Version description.
 */
public final class Version {
    private final int version;
    private final int hash;
    /**
     * Refers to the version numbered one lower. SchemaManager looks predecessors up by number, not
     * by array position.
     */
    private final boolean equivalentWithPrevious;
    /**
     * Informational only. The checks in SchemaManager never read it.
     */
    private final String changeDescription;
    
    /**
     * Version info.
     * 
     * @param version The numeric version.
     * @param hash The expected scriptchain hash of the create-script.
     * @param equivalentWithPrevious Indication that the SQL scripts that correspond with this hash and the previous hash can be considered as not affecting the structure.
     * @param changeDescription A description of the changes applied in this version.
     */
    public Version(int version, int hash, boolean equivalentWithPrevious, String changeDescription) {
        this.version = version;
        this.hash = hash;
        this.equivalentWithPrevious = equivalentWithPrevious;
        this.changeDescription = changeDescription;
    }

    public int getVersion() {
        return this.version;
    }

    public int getHash() {
        return this.hash;
    }

    public boolean isEquivalentWithPrevious() {
        return this.equivalentWithPrevious;
    }

    public String getChangeDescription() {
        return this.changeDescription;
    }

    @Override
    public String toString() {
        return String.format("version %d, hash %d, eq. with prev. %s, description: %s",
                this.version,
                this.hash,
                this.equivalentWithPrevious,
                this.changeDescription);
    }
    
}
