-- databases: qbox
-- stubs/services loads this file into each database of its first line, on every run: CREATE TABLE IF NOT EXISTS.

-- Last sync time of a (source table, target table, operation): schedule.TimestampManager, ON DUPLICATE KEY UPDATE.
CREATE TABLE IF NOT EXISTS t_sync (
    stbl varchar(64) NOT NULL,
    ttbl varchar(64) NOT NULL,
    op varchar(32) NOT NULL,
    lastdt date,
    PRIMARY KEY (stbl, ttbl, op)
) DEFAULT CHARSET=utf8mb4;
