CREATE TABLE devices (id INTEGER, name TEXT);
INSERT INTO devices VALUES (1, 'ceiling');
