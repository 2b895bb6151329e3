-- databases: qbox qboxsv qboxmine qboxstat appdb musicbox
-- Tables of the stat, chart, ZACR, summary and harness programs (com.weldatra.util, zacr, summary, temp, test).
-- qbox is the default of most configs; qboxsv (MakeStat, MakeTempPlayList, MakeABData), qboxmine (MakeChart) and
-- qboxstat (SummaryLogData's destination) are the other names the code and conf/ use.

-- Search terms (MakeStat*, MakeChart, SummaryLogData)
CREATE TABLE IF NOT EXISTS t_queryterm (term varchar(255), dt datetime, qtype char(1), ip varchar(40), KEY (dt)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_failterm (term varchar(255), dt datetime, qtype char(1), ip varchar(40)) DEFAULT CHARSET=utf8mb4;

-- Plays (MakeStat*, MakeChart, MakeABData, MakeTempPlayList, SummaryLogData)
CREATE TABLE IF NOT EXISTS t_playlog (
    dt datetime, musicID int, memberID varchar(64), playState char(1), artistID int,
    songtitle varchar(255), artistname varchar(255), ipaddr varchar(40), playHH varchar(2), KEY (dt)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_qmusic (
    musicID int PRIMARY KEY, songtitle varchar(255), nameOrg varchar(255), artistname varchar(255), artistID int,
    trackID int DEFAULT 0, syncState char(1) DEFAULT 'N', createDT datetime, updateDT datetime, playcnt int DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
-- (pool, vendor and artist columns: meta.*MusicPyramid and the lucene indexers' daily reset, see lucene.sql)
CREATE TABLE IF NOT EXISTS t_qmusicpool (
    musicid int DEFAULT 0, trackid int DEFAULT 0, poolID int AUTO_INCREMENT PRIMARY KEY, artistID int DEFAULT 0,
    songtitle varchar(255), artistname varchar(255), playcnt int DEFAULT 0, idxstate char(1) DEFAULT 'N', permit char(1) DEFAULT 'Y',
    isBGM char(1) DEFAULT 'N', isVM char(1) DEFAULT 'N', isWM char(1) DEFAULT 'N', createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_qmusicvendor (
    musicid int, trackid int DEFAULT 0, artistID int, songtitle varchar(255), artistname varchar(255), blogVendor varchar(32),
    playcnt int DEFAULT 0, idxstate char(1) DEFAULT 'N', permit char(1) DEFAULT 'Y', createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_qartist (
    artistid int PRIMARY KEY, artistname varchar(255), nameOrg varchar(255), playcnt int DEFAULT 0, idxstate char(1) DEFAULT 'N',
    createDT datetime
) DEFAULT CHARSET=utf8mb4;

-- Blogs and their songs (MakeStat*, MakeChart, SyncZacr, BatchLoader through meta.*Impl: Duplicate errors need the keys)
CREATE TABLE IF NOT EXISTS t_blog (
    blogid varchar(128), vendor varchar(32), blogtitle varchar(255), buydate date, refreshdt datetime, cnt_bgm int DEFAULT 0,
    permit char(1) DEFAULT 'Y', xstate char(1), UNIQUE KEY (vendor, blogid)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_bgmlist (
    blogid varchar(128), vendor varchar(32), songtitle varchar(255), artistname varchar(255), songkey varchar(255),
    orgkey varchar(255), isopen char(1), isfirst char(1), dt datetime, createdt datetime DEFAULT CURRENT_TIMESTAMP,
    musicID int DEFAULT 0, artistID int DEFAULT 0, trackid int DEFAULT 0, idxstate char(1) DEFAULT 'N', permit char(1) DEFAULT 'Y',
    UNIQUE KEY (blogid, vendor, songkey)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_song (
    songtitle varchar(255), artistname varchar(255), idxstate char(1), updatedt datetime, playcnt int DEFAULT 0,
    UNIQUE KEY (songtitle, artistname)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_songall (
    songtitle varchar(255), artistname varchar(255), blogvendor varchar(32), idxstate char(1), updatedt datetime,
    playcnt int DEFAULT 0, UNIQUE KEY (songtitle, artistname, blogvendor)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_reqsong (reqid int, songtitle varchar(255), artistname varchar(255), iscomplete char(1)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_request (reqid int) DEFAULT CHARSET=utf8mb4;

-- Members and albums (MakeStat15/Renew/BC, MakeChart, ConvertAlbum)
CREATE TABLE IF NOT EXISTS t_member (memberid varchar(64) PRIMARY KEY, nickname varchar(255), picture varchar(255),
    email varchar(255), created datetime, updated datetime, isenable int, blogUrl varchar(255), autoRegi char(1)) DEFAULT CHARSET=utf8mb4;
-- (blog columns: member.makeMemberWithBlog, net.rss.RssParser*, net.crawl.TitleImageCrawl, blogsync)
CREATE TABLE IF NOT EXISTS t_memberblog (memberid varchar(64), blogurl varchar(255), blogid varchar(128), vendor varchar(32),
    createdt datetime, refreshdt datetime, blogtitle varchar(255), isparse char(1) DEFAULT 'N', autoRegi char(1),
    picture varchar(255) DEFAULT '/Q/images/ml_blank.gif') DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_membertemp (memberid varchar(64), dt datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_myalbum (
    albumid varchar(64), albumname varchar(255), memberid varchar(64), xmlcontent text, isonair char(1), idxstate char(1),
    converted char(1) DEFAULT 'N', cnt_subs int DEFAULT 0, createdt datetime, updatedt datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_albumbox (
    albumid varchar(64), memberid varchar(64), albumname varchar(255), albumType char(1), picture varchar(255),
    isMyOwn char(1), superAlbumID varchar(64), superMemberID varchar(64), editorid varchar(64), cnt_subs int DEFAULT 0,
    cnt_songs int DEFAULT 0, createdt datetime, updatedt datetime, idxstate char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_albumsong (
    albumid varchar(64), memberid varchar(64), orderNo int, songtitle varchar(255), artistname varchar(255), musicID int,
    artistID int, createdt datetime, albumtype char(1), editorid varchar(64), isactive char(1) DEFAULT 'Y'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_albumshare (albumid varchar(64), shareid varchar(64), memberid varchar(64), createdt datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_subscribe (albumid varchar(64), subscriberid varchar(64), memberid varchar(64), scribedt datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_albumlog (albumid varchar(64), actionType char(1), createdt datetime) DEFAULT CHARSET=utf8mb4;

-- Charts (MakeChart writes t_ranksong, MakeStat reads it; rank stays signed for o.rank-n.rank)
CREATE TABLE IF NOT EXISTS t_ranksong (
    rankType char(1), rankOrder char(1), `rank` int, songtitle varchar(255), artistname varchar(255), contentID int NULL,
    playCnt int, dt datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_trackback (
    id2 int, dt datetime, tbid int AUTO_INCREMENT PRIMARY KEY, title varchar(255), url varchar(255), songtitle varchar(255),
    artistname varchar(255), excerpt text, vendor varchar(32), blogid varchar(128), blogname varchar(255), image varchar(255),
    memberid varchar(64), musicid int DEFAULT 0, idxstate char(1) DEFAULT 'N',
    contents text, isparse char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_tbartistcnt (artistID int, vendor varchar(32), blogid varchar(128), blogname varchar(255), cnt int, dt datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_notice (
    noticeID int, vendor varchar(32), noticeType char(1), state char(1), fromdt datetime, todt datetime, message varchar(1000)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_playsite (
    memberID varchar(64), naver char(1), cyworld char(1), daumblog char(1), daumplanet char(1), paran char(1)
) DEFAULT CHARSET=utf8mb4;

-- Summaries (SummaryLogData, destination database)
CREATE TABLE IF NOT EXISTS AuditJob (
    jobDate varchar(20), jobName varchar(64), taskDate datetime, taskName varchar(255), postStartDate varchar(20),
    postEndDate varchar(20), taskStatus varchar(255)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_playlog (DateType char(1), YMD varchar(8), HH varchar(2), songtitle varchar(255), artistname varchar(255), CNT int) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_queryterm (DateType char(1), YMD varchar(8), HH varchar(2), term varchar(255), CNT int) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS s_failterm (DateType char(1), YMD varchar(8), HH varchar(2), term varchar(255), CNT int) DEFAULT CHARSET=utf8mb4;

-- ZACR metadata (LoadDailyZacr upserts from the Access data.mdb; LoadZacr's config SQL builds artists, jackets, index)
CREATE TABLE IF NOT EXISTS z_dailyload (createdt datetime, workdate varchar(10), result varchar(2), message varchar(1000)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS t_delindex (indexType varchar(32), dockey varchar(64), idxstate char(1), createdt datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_country (countryCode varchar(8) PRIMARY KEY, country_kor varchar(255), country_eng varchar(255), createDT datetime, updateDT datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_language (langCode varchar(8) PRIMARY KEY, language_kor varchar(255), language_eng varchar(255), createDT datetime, updateDT datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_genre (genreID int PRIMARY KEY, genre_kor varchar(255), genre_eng varchar(255), createDT datetime, updateDT datetime) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_role (
    roleID int PRIMARY KEY, role_org varchar(255), role_kor varchar(255), role_eng varchar(255), role_flg varchar(8),
    createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_person (
    personID int PRIMARY KEY, sub_type varchar(32), realname_prefix varchar(255), realname varchar(255),
    realname_suffix varchar(255), realname_inverted varchar(255), nationality varchar(32), gender varchar(8),
    main_job varchar(255), genreID int, birthday varchar(20), birthday_calendar varchar(8), deathday varchar(20),
    deathday_calendar varchar(8), website_official varchar(255), website_fanclub varchar(255), website_misc varchar(255),
    belonging_unit int, createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_artist (
    artistID int PRIMARY KEY, personID int, radix int, name_org_prefix varchar(255), name_org varchar(255),
    name_org_suffix varchar(255), name_kor varchar(255), name_eng varchar(255), name_eng_inverted varchar(255),
    name_chn varchar(255), keyArtistID int DEFAULT 0, cntTrack int DEFAULT 0, idxState char(1) DEFAULT 'N',
    createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_company (
    companyID int PRIMARY KEY, establish_date varchar(20), broken_date varchar(20), nationality varchar(32),
    zipcode varchar(16), address varchar(255), tel varchar(32), fax varchar(32), email varchar(255), website varchar(255),
    introduce text, createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_cname (
    cnameID int PRIMARY KEY, companyID int, cname_org varchar(255), cname_kor varchar(255), cname_eng varchar(255),
    cname_chn varchar(255), cname_label varchar(255), createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_title (
    titleID int PRIMARY KEY, ean13 varchar(32), upc varchar(32), catalog_no varchar(64), permission_no varchar(64),
    permission_date varchar(20), noc int, edition_no int, mttl_prefix varchar(255), mttl_org varchar(255),
    mttl_additional varchar(255), sttl_prefix varchar(255), sttl_org varchar(255), sttl_additional varchar(255),
    track_desc text, tag_string varchar(255), peculiar_facts text, manufacture_date varchar(20), rls_date_real varchar(20),
    record_date varchar(20), remaster_date varchar(20), genreID int, kayo_flg varchar(8), album_rating varchar(8),
    mors varchar(8), sorl varchar(8), spar varchar(8), fundation_type varchar(8), import_type varchar(8),
    contents_type varchar(8), family int, org_rls_country varchar(32), rls_country varchar(32), used_lang1 varchar(8),
    used_lang2 varchar(8), rerls_flg varchar(8), rerls_reason varchar(255), remaster_flg varchar(8), cd_flg varchar(8),
    lp_flg varchar(8), tape_flg varchar(8), discord_contents_flg varchar(8), dc_reason varchar(255),
    createDT datetime, updateDT datetime, idxState char(1) DEFAULT 'N', tblState char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_track (
    trackID int PRIMARY KEY, titleID int, discno int, side varchar(8), trackno int, mttl_prefix varchar(255),
    mttl_org varchar(255), mttl_additional varchar(255), runtime_mm int, runtime_ss int, deliberation_no varchar(64),
    deliberation_date varchar(20), record_date varchar(20), peculiar_facts text, rls_date varchar(20), genreID int DEFAULT 0,
    idxState char(1) DEFAULT 'N', tblState char(1) DEFAULT 'N', createDT datetime, updateDT datetime
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_tcc (titleID int, roleID int, cnameID int) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_tca (titleID int, roleID int, artistID int, keyArtistID int DEFAULT 0) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_kcc (trackID int, roleID int, cnameID int) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_kca (
    trackID int, roleID int, artistID int, isMain char(1), keyArtistID int DEFAULT 0, PRIMARY KEY (trackID, roleID, artistID)
) DEFAULT CHARSET=utf8mb4;
-- Artist names joined per title / track (conf/LoadZacr.xml MakeArtist) and the jacket paths (MakeJacket; MakeChart reads them)
CREATE TABLE IF NOT EXISTS z_titleArtist (
    titleID int PRIMARY KEY, genreID int, rls_date varchar(20), titleName varchar(255), artistName varchar(1000),
    artistID varchar(1000), editionNo varchar(16), jacketLarge varchar(255) DEFAULT '', jacketSmall varchar(255) DEFAULT '',
    jacketState char(1) DEFAULT 'N'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS z_trackArtist (
    trackID int PRIMARY KEY, titleID int, genreID int, rls_date varchar(20), trackName varchar(255), artistName varchar(1000),
    artistID varchar(1000), discno varchar(8), side varchar(8), trackno varchar(8)
) DEFAULT CHARSET=utf8mb4;
