-- databases: qboxchina
-- robot.CyChina: the crawl frontier of CyWorld China minihompies (INSERT IGNORE on blogid) and their BGM songs
-- (INSERT IGNORE on blogid + songkey, the decoded music path).
CREATE TABLE IF NOT EXISTS t_robotjob (
    blogid varchar(32) NOT NULL PRIMARY KEY, state char(1) DEFAULT 'N', domain varchar(255), createdt datetime, refreshdt datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_bgm (
    blogid varchar(32) NOT NULL, songtitle varchar(255), artistname varchar(255), songkey varchar(255) NOT NULL,
    createdt datetime, refreshdt datetime, UNIQUE KEY (blogid, songkey)
) DEFAULT CHARSET=utf8mb4;
