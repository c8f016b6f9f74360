/*
 * Entity with a Long id, a Timestamp version, a name, an owning Node, Joda date, date-time and
 * time fields, and two Kind fields. HibernateTypesTest stores one and reads it back: kind appears
 * in the row as the enum's value "b", while the enc_ columns for secretKind and day hold other
 * text. ItemT adds nodeId for the BO's transient API, and HibernateDataManagerTest judges item
 * names for uniqueness through node.parent.name.
 */
package org.evnovex.jaf.hibernate.testdomain;

import java.sql.Timestamp;

import org.evnovex.jaf.persistence.AbstractVersionableEntityLong;
import org.evnovex.jaf.persistence.annotation.TransientType;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * A host's entity (test only) in a {@link Node}, with the framework's custom types.
 */
@TransientType(ItemT.class)
public class Item extends AbstractVersionableEntityLong {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Timestamp version;
	private String name;
	private Node node;
	private LocalDate day;
	private LocalDateTime moment;
	private LocalTime time;
	private Kind secretKind;
	private Kind kind;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public Timestamp getVersion() { return version; }
	public void setVersion(Timestamp version) { this.version = version; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Node getNode() { return node; }
	public void setNode(Node node) { this.node = node; }
	public LocalDate getDay() { return day; }
	public void setDay(LocalDate day) { this.day = day; }
	public LocalDateTime getMoment() { return moment; }
	public void setMoment(LocalDateTime moment) { this.moment = moment; }
	public LocalTime getTime() { return time; }
	public void setTime(LocalTime time) { this.time = time; }
	public Kind getSecretKind() { return secretKind; }
	public void setSecretKind(Kind secretKind) { this.secretKind = secretKind; }
	public Kind getKind() { return kind; }
	public void setKind(Kind kind) { this.kind = kind; }
}
