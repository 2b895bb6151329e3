-- databases: qbox
-- Tables of the blog, RSS and music-log programs (blogsync, net, musiclog). t_blog, t_bgmlist, t_playsite, t_member,
-- t_memberblog and t_trackback are in util.sql; t_recommendworldmusic and t_qartistpool in lucene.sql.

-- Cyworld song keys by musicID (BlogSync's songkey job)
CREATE TABLE IF NOT EXISTS t_cysongkey (musicID int PRIMARY KEY, songKey varchar(255)) DEFAULT CHARSET=utf8mb4;

-- RSS channels and items of the member blogs (RssParser, RssParser2: ON DUPLICATE KEY); the items' text and first
-- image are filled by MusiclogParser (conf/MusiclogParser.xml)
CREATE TABLE IF NOT EXISTS t_rsschannel (
    title varchar(255), link varchar(255), description text, language varchar(32), pubDate varchar(64), dt datetime,
    vendor varchar(32), blogid varchar(128), UNIQUE KEY (vendor, blogid)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_rssitem (
    title varchar(255), link varchar(255), description text, category varchar(255), pubDate varchar(64), dt datetime,
    clickcount int DEFAULT 0, vendor varchar(32), blogid varchar(128), contents text, image varchar(255),
    isparse char(1) DEFAULT 'N', UNIQUE KEY (vendor, blogid, link)
) DEFAULT CHARSET=utf8mb4;

-- BGM lists of the crawled Daum blogs (DaumBlogSongDBSaver: ON DUPLICATE KEY)
CREATE TABLE IF NOT EXISTS t_daumblogbgmlist (
    vendor varchar(32), blogid varchar(128), songtitle varchar(255), artistname varchar(255), songkey varchar(255),
    orgkey varchar(255), dt datetime, UNIQUE KEY (vendor, blogid, songkey)
) DEFAULT CHARSET=utf8mb4;
