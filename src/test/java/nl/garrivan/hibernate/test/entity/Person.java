/*
 * Mapped test entity with a generated id, a name, an age and a many-to-one link to Team. It also
 * declares a JPA named query, Person.byName, which selects by name.
 */
package nl.garrivan.hibernate.test.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;

import nl.garrivan.hibernate.IEntity;

@Entity
@NamedQuery(name = "Person.byName", query = "from Person where name = :name")
public class Person implements IEntity {
	@Id
	@GeneratedValue
	private Long id;
	private String name;
	private int age;
	@ManyToOne
	private Team team;

	/**
	 * A no-argument constructor is needed for JPA to create instances when loading rows.
	 */
	public Person() {
	}

	/**
	 * Leaves the team unset; setTeam is the only way to link one.
	 */
	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setTeam(Team team) {
		this.team = team;
	}
}
