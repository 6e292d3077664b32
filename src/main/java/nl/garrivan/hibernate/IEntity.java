package nl.garrivan.hibernate;

import java.io.Serializable;

/**
 * Marker interface for DAO entities, making them {@link Serializable}.
 */
public interface IEntity extends Serializable {
}
