/*
 * Entity referenced by Person, marked NotAuditable, with only a generated id and a name.
 */
package nl.garrivan.hibernate.test.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import nl.garrivan.hibernate.audit.AbstractAuditLog.NotAuditable;

@Entity
@NotAuditable
public class Team {
	@Id
	@GeneratedValue
	private Long id;
	private String name;

	/**
	 * A no-argument constructor is needed for JPA to create instances when loading rows.
	 */
	public Team() {
	}

	public Team(String name) {
		this.name = name;
	}
}
