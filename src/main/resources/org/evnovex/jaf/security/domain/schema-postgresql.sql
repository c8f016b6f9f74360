-- Security data (org.evnovex.jaf.security) for PostgreSQL; may run again on an existing database.
-- Rows inserted by the JDBC method security providers carry no version, hence the default.
-- Deleting a bean, method, role or domain removes or clears what refers to it.

CREATE SEQUENCE IF NOT EXISTS auth_context_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS auth_bean_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS auth_method_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS auth_role_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS auth_domain_seq START WITH 1;

CREATE TABLE IF NOT EXISTS auth_context (
    context_id INTEGER NOT NULL,
    version TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    name VARCHAR(64) NOT NULL,
    CONSTRAINT auth_context_pk PRIMARY KEY (context_id),
    CONSTRAINT auth_context_name_uk UNIQUE (name)
);

CREATE TABLE IF NOT EXISTS auth_domain (
    domain_id INTEGER NOT NULL,
    version TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    name VARCHAR(64) NOT NULL,
    context_id INTEGER,
    CONSTRAINT auth_domain_pk PRIMARY KEY (domain_id),
    CONSTRAINT auth_domain_context_fk FOREIGN KEY (context_id) REFERENCES auth_context (context_id)
);

CREATE TABLE IF NOT EXISTS auth_role (
    role_id INTEGER NOT NULL,
    version TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    name VARCHAR(64) NOT NULL,
    type VARCHAR(16),
    context_id INTEGER,
    CONSTRAINT auth_role_pk PRIMARY KEY (role_id),
    CONSTRAINT auth_role_context_fk FOREIGN KEY (context_id) REFERENCES auth_context (context_id)
);

CREATE TABLE IF NOT EXISTS auth_bean (
    bean_id INTEGER NOT NULL,
    version TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    context_id INTEGER NOT NULL,
    name VARCHAR(255) NOT NULL,
    domain_id INTEGER,
    CONSTRAINT auth_bean_pk PRIMARY KEY (bean_id),
    CONSTRAINT auth_bean_name_uk UNIQUE (context_id, name),
    CONSTRAINT auth_bean_context_fk FOREIGN KEY (context_id) REFERENCES auth_context (context_id),
    CONSTRAINT auth_bean_domain_fk FOREIGN KEY (domain_id) REFERENCES auth_domain (domain_id) ON DELETE SET NULL
);

CREATE TABLE IF NOT EXISTS auth_method (
    method_id INTEGER NOT NULL,
    version TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    bean_id INTEGER NOT NULL,
    name VARCHAR(255) NOT NULL,
    domain_id INTEGER,
    CONSTRAINT auth_method_pk PRIMARY KEY (method_id),
    CONSTRAINT auth_method_name_uk UNIQUE (bean_id, name),
    CONSTRAINT auth_method_bean_fk FOREIGN KEY (bean_id) REFERENCES auth_bean (bean_id) ON DELETE CASCADE,
    CONSTRAINT auth_method_domain_fk FOREIGN KEY (domain_id) REFERENCES auth_domain (domain_id) ON DELETE SET NULL
);

CREATE TABLE IF NOT EXISTS auth_method_role (
    method_id INTEGER NOT NULL,
    role_id INTEGER NOT NULL,
    CONSTRAINT auth_method_role_pk PRIMARY KEY (method_id, role_id),
    CONSTRAINT auth_method_role_method_fk FOREIGN KEY (method_id) REFERENCES auth_method (method_id) ON DELETE CASCADE,
    CONSTRAINT auth_method_role_role_fk FOREIGN KEY (role_id) REFERENCES auth_role (role_id) ON DELETE CASCADE
);

CREATE INDEX IF NOT EXISTS auth_method_role_role_idx ON auth_method_role (role_id);
CREATE INDEX IF NOT EXISTS auth_method_domain_idx ON auth_method (domain_id);
CREATE INDEX IF NOT EXISTS auth_bean_domain_idx ON auth_bean (domain_id);
