-- The tables that CalraVioBirtAuthenticator reads, with only the columns it names
CREATE TABLE sessions (
    sesskey VARCHAR(255) NOT NULL,
    expiry INT NOT NULL,
    store_id VARCHAR(64),
    customer_id INT NOT NULL
);

CREATE TABLE kk_customers_to_role (
    customers_id INT NOT NULL,
    role_id INT NOT NULL,
    store_id VARCHAR(64)
);

CREATE TABLE kk_role_to_panel (
    role_id INT NOT NULL,
    panel_id INT NOT NULL,
    custom1 INT NOT NULL
);

CREATE TABLE kk_panel (
    panel_id INT NOT NULL,
    code VARCHAR(64) NOT NULL
);
