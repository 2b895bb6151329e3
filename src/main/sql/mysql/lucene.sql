-- databases: qbox qboxmine musicbox
-- Tables of the lucene indexers (Indexd family, IndexBox, Indexd4, IndexD5, IndexAny1, BatchIndexer) and of the
-- meta.*MusicPyramid classes they run. t_qartist, t_qmusic, t_qmusicpool, t_qmusicvendor, t_bgmlist, t_playlog, t_song,
-- t_songall, t_member, t_myalbum, t_albumbox, t_albumsong and t_trackback are in util.sql (with the columns used here).

-- Artist pool of the pyramids (poolID becomes the artistID of t_qartist); playcnt from IndexD5's reset
CREATE TABLE IF NOT EXISTS t_qartistpool (
    poolID int AUTO_INCREMENT PRIMARY KEY, artistID int DEFAULT 0, artistname varchar(255), playcnt int DEFAULT 0, createDT datetime
) DEFAULT CHARSET=utf8mb4;

-- Yesterday's plays: by title and artist (IndexBox, Indexd4), by musicID (IndexD5)
CREATE TABLE IF NOT EXISTS s_playsum (YMD date, songtitle varchar(255), artistname varchar(255), playcnt int) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_playcnt (YMD date, musicID int, artistID int, playcnt int, trackID int) DEFAULT CHARSET=utf8mb4;

-- Recommended music videos / world music (sources of Video/WorldMusicPyramid; the world rows are also IndexD5's world section)
CREATE TABLE IF NOT EXISTS t_recommendmusicvideo (
    id int AUTO_INCREMENT PRIMARY KEY, songtitle varchar(255), artistname varchar(255), dt datetime, idxstate char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_recommendworldmusic (
    id int AUTO_INCREMENT PRIMARY KEY, songtitle varchar(255), artistname varchar(255), description varchar(1000),
    link varchar(255), author varchar(64), memberid varchar(64), image varchar(255), clickcnt int DEFAULT 0, dt datetime,
    idxstate char(1) DEFAULT 'N', contents text, isparse char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_qmusicvideo (
    musicid int, songtitle varchar(255), artistname varchar(255), regiDate datetime, updatedt datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_qmusicworld (
    musicid int, songtitle varchar(255), artistname varchar(255), regiDate datetime, updatedt datetime
) DEFAULT CHARSET=utf8mb4;

-- Members' posts about a track (IndexAny1's post section, PostDocumentBuilder)
CREATE TABLE IF NOT EXISTS t_post (
    pid int AUTO_INCREMENT PRIMARY KEY, trackID int, memberID varchar(64), url varchar(255), trackname varchar(255),
    artistID int, artistname varchar(255), title varchar(255), dt datetime, idxstate char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
