-- Audit tables (PostgreSQL). Safe to run again on an existing database.

CREATE SEQUENCE IF NOT EXISTS audit_context_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS audit_entity_type_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS audit_entity_property_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS audit_revision_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS audit_event_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS audit_change_seq START WITH 1;

CREATE TABLE IF NOT EXISTS audit_context (
	context_id INTEGER NOT NULL PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	CONSTRAINT audit_context_name_uk UNIQUE (name)
);

CREATE TABLE IF NOT EXISTS audit_entity_type (
	entity_type_id INTEGER NOT NULL PRIMARY KEY,
	context_id INTEGER NOT NULL,
	name VARCHAR(255) NOT NULL,
	CONSTRAINT audit_entity_type_context_fk FOREIGN KEY (context_id) REFERENCES audit_context (context_id),
	CONSTRAINT audit_entity_type_name_uk UNIQUE (context_id, name)
);

CREATE TABLE IF NOT EXISTS audit_entity_property (
	entity_property_id INTEGER NOT NULL PRIMARY KEY,
	entity_type_id INTEGER NOT NULL,
	name VARCHAR(255) NOT NULL,
	CONSTRAINT audit_entity_property_type_fk FOREIGN KEY (entity_type_id) REFERENCES audit_entity_type (entity_type_id),
	CONSTRAINT audit_entity_property_name_uk UNIQUE (entity_type_id, name)
);

CREATE TABLE IF NOT EXISTS audit_revision (
	revision_id BIGINT NOT NULL PRIMARY KEY,
	created_timepoint TIMESTAMP NOT NULL,
	created_date DATE NOT NULL,
	app_user_identity VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS audit_event (
	event_id BIGINT NOT NULL PRIMARY KEY,
	revision_id BIGINT NOT NULL,
	entity_type_id INTEGER NOT NULL,
	event_type VARCHAR(16) NOT NULL,
	entity_ref VARCHAR(255) NOT NULL,
	CONSTRAINT audit_event_revision_fk FOREIGN KEY (revision_id) REFERENCES audit_revision (revision_id),
	CONSTRAINT audit_event_type_fk FOREIGN KEY (entity_type_id) REFERENCES audit_entity_type (entity_type_id),
	CONSTRAINT audit_event_uk UNIQUE (revision_id, entity_type_id, event_type, entity_ref)
);

CREATE INDEX IF NOT EXISTS audit_event_entity_idx ON audit_event (entity_type_id, entity_ref);

CREATE TABLE IF NOT EXISTS audit_change (
	change_id BIGINT NOT NULL PRIMARY KEY,
	event_id BIGINT NOT NULL,
	entity_property_id INTEGER NOT NULL,
	old_value TEXT,
	new_value TEXT,
	CONSTRAINT audit_change_event_fk FOREIGN KEY (event_id) REFERENCES audit_event (event_id),
	CONSTRAINT audit_change_property_fk FOREIGN KEY (entity_property_id) REFERENCES audit_entity_property (entity_property_id),
	CONSTRAINT audit_change_uk UNIQUE (event_id, entity_property_id)
);

-- The auditor records into an existing context only; "DEFAULT" is its default.
INSERT INTO audit_context (context_id, name)
	SELECT nextval('audit_context_seq'), 'DEFAULT'
	WHERE NOT EXISTS (SELECT 1 FROM audit_context WHERE name = 'DEFAULT');
