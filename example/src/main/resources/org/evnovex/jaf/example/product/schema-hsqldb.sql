-- The example's audited entity (HSQLDB). Safe to run again on an existing database.

CREATE SEQUENCE IF NOT EXISTS example_product_seq START WITH 1;

CREATE TABLE IF NOT EXISTS example_product (
	product_id BIGINT NOT NULL PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	price DECIMAL(12, 2),
	note VARCHAR(1000)
);
