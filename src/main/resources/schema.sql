CREATE TABLE IF NOT EXISTS sys_users (
    userid      BIGINT PRIMARY KEY,
    phonenumber VARCHAR(20),
    status      VARCHAR(20),
    name        VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS sys_datasource (
    datakey VARCHAR(50) PRIMARY KEY,
    dbname  VARCHAR(50)
);
