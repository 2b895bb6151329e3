-- SQL Server database "Siren" (jdbc:sqlserver:...;databaseName=Siren), as the SQL Server stand-in creates it:
-- stubs/java/com/microsoft/sqlserver/jdbc/SQLServerDriver runs this file on first use of the database (statements end
-- with ";" or a GO line) and again, on an emptied database, whenever this file changes. T-SQL types are fine
-- (nvarchar, int IDENTITY, datetime); see the stand-in's header for the forms it adapts.

-- Code tables: codeTY 'playable' rows map playableArtist/Title/Track, isemlArtist/Track to data file paths
-- (written by siren.SyncMSS, read by lucene.RamIndexHandler).
CREATE TABLE QMCommonCode (
    codeTY varchar(20) NOT NULL,
    codeCD varchar(50) NOT NULL,
    codeNM varchar(255) NULL,
    PRIMARY KEY (codeTY, codeCD)
);

-- MySpace crawlers (com.weldatra.qm: CrawlerMyspace*, MyspaceArtistCrawl, MySpacedifferTrack, MyspaceFillCrawler).
-- m_artist: TOP/DIR insert 2-3 columns, so all but artist_id are nullable; isEML is read by siren.IndexMySpace.
CREATE TABLE m_artist (
    artist_id int NOT NULL PRIMARY KEY,
    artist_nm nvarchar(200) NULL,
    picture_url varchar(500) NULL,
    totalplays int NULL,
    totalviews int NULL,
    fans int NULL,
    create_dt datetime NULL,
    update_dt datetime NULL,
    active_yn char(1) NULL,
    genreNMs nvarchar(200) NULL,
    UniName nvarchar(200) NULL,
    isCrawl char(1) DEFAULT 'N',
    playstoday int NULL,
    downtoday int NULL,
    autoplay int NULL,
    allowadd int NULL,
    permit char(1) NULL,
    isEML char(1) NULL
);
CREATE TABLE m_genre (genre_id int NOT NULL PRIMARY KEY, genre_nm nvarchar(100) NULL);
CREATE TABLE m_artistgenre (
    genre_id int NOT NULL,
    artist_id int NOT NULL,
    active_yn char(1) NULL,
    permit char(1) NULL,
    PRIMARY KEY (genre_id, artist_id)
);
CREATE TABLE m_artistFriend (artist_id int NOT NULL, friend_id int NOT NULL);
CREATE TABLE m_topArtist (
    genreID int, rankNO int, artistTY int, artistID int, artistNM nvarchar(200), urlImage varchar(500)
);
-- m_music: MyspaceTrackCrawl and MySpaceDifferTrackCrawl insert without a column list, so the order counts.
CREATE TABLE m_music (
    bsid int NOT NULL PRIMARY KEY,
    title nvarchar(300) NULL,
    artist_id int NULL,
    songid int NULL,
    plays int NULL,
    comments int NULL,
    rate int NULL,
    downloadable varchar(10) NULL,
    imagename varchar(300) NULL,
    imagedesc nvarchar(300) NULL,
    filename varchar(300) NULL,
    url varchar(500) NULL,
    lyrics nvarchar(max) NULL,
    purl varchar(500) NULL,
    durl varchar(500) NULL,
    token varchar(300) NULL,
    update_dt datetime NULL,
    artistNM nvarchar(200) NULL,
    fTrackID int NULL,
    active_yn char(1) NULL
);

-- YouTube crawlers (com.weldatra.qm: CrawlerYoutube*, CrawlerDifferYoutubebill(j), AllYoutubeCrawling).
CREATE TABLE Y_music (
    musicid int IDENTITY PRIMARY KEY,
    title nvarchar(300) NULL,
    artistNM nvarchar(200) NULL,
    artistID int NULL,
    playURL varchar(500) NULL,
    videoid varchar(64) NULL,
    thumbnailURL varchar(500) NULL,
    active_yn char(1) DEFAULT 'Y',
    updatedt datetime NULL
);
CREATE TABLE Y_artist (artistid int NOT NULL PRIMARY KEY, artistnm nvarchar(200) NULL, flag char(1) NULL);
CREATE TABLE CYArtistGrammy (artistID int NOT NULL PRIMARY KEY, artistNM nvarchar(200) NULL, flag char(1) NULL);
CREATE TABLE CYTrack (
    id int IDENTITY PRIMARY KEY,
    trackNM nvarchar(300) NULL,
    artistNM nvarchar(200) NULL,
    artistID int NULL,
    playURL varchar(500) NULL,
    thumbnailURL varchar(500) NULL
);

-- MusicBrainz tracks (com.weldatra.qm.MusicBrainzSync fills weedNM).
CREATE TABLE MBTrack (id int NOT NULL PRIMARY KEY, name nvarchar(300) NULL, weedNM nvarchar(300) NULL);

-- Siren meta, mapping and library tables (com.weldatra.siren: IndexSMD1-5, IndexLTM, IndexMLD1, IndexArtistMap,
-- MapperSMD1/2, mapper.MetaCreator/InstanceMapWriter/MappingApp, SyncMSS, SirenStat, LoadChartMusic, PlayableMap).
-- The index jobs' SQL is in conf/Index*.xml; idxState N/W/Y marks the rows to index.
CREATE TABLE QMArtist (
    artistID int IDENTITY PRIMARY KEY,
    artistNM nvarchar(200) NULL,
    artistNMs nvarchar(400) NULL,
    resolution varchar(20) NULL,
    imageURL varchar(500) NULL,
    sourceCD varchar(2) NULL,
    isMap char(1) DEFAULT 'N',
    mapCNT int DEFAULT 0,
    playCNT int DEFAULT 0,
    idxState char(1) DEFAULT 'N',
    updatedt datetime NULL,
    iscrawl char(1) DEFAULT 'N'
);
-- poolid, iscrawl and updatedt: qm.AllYoutubeCrawer marks the crawled pool rows (MetaCreator names its columns).
CREATE TABLE QMArtistPool (
    artistID int NOT NULL,
    artistNM nvarchar(200) NULL,
    sourceCD varchar(2) NULL,
    isMap char(1) DEFAULT 'N',
    poolid int IDENTITY,
    iscrawl char(1) DEFAULT 'N',
    updatedt datetime NULL
);
CREATE TABLE QMTrack (
    trackID int IDENTITY PRIMARY KEY,
    trackNM nvarchar(300) NULL,
    trackNMs nvarchar(600) NULL,
    artistID int NULL,
    artistNM nvarchar(200) NULL,
    artistNMs nvarchar(400) NULL,
    validYN char(1) DEFAULT 'Y',
    idxClass int DEFAULT 0,
    sourceCD varchar(2) NULL,
    isMap char(1) DEFAULT 'N',
    playCNT int DEFAULT 0,
    instanceID int DEFAULT 0,
    instanceCD varchar(4) NULL,
    createDT datetime NULL,
    idxState char(1) DEFAULT 'N'
);
CREATE TABLE QMTrackPool (
    trackID int NOT NULL,
    trackNM nvarchar(300) NULL,
    artistID int NULL,
    artistNM nvarchar(200) NULL,
    idxClass int NULL,
    sourceCD varchar(2) NULL,
    isMap char(1) DEFAULT 'N'
);
CREATE TABLE QMTitle (
    titleID int NOT NULL PRIMARY KEY,
    titleNM nvarchar(300) NULL,
    titleNMs nvarchar(600) NULL,
    artistID int NULL,
    artistNM nvarchar(200) NULL,
    artistNMs nvarchar(400) NULL,
    releaseDT varchar(10) NULL,
    jacketURL varchar(500) NULL,
    sourceCD varchar(2) NULL,
    isMap char(1) DEFAULT 'N',
    mapCNT int DEFAULT 0,
    idxState char(1) DEFAULT 'N'
);
CREATE TABLE QMTitlePool (titleID int NOT NULL, isMap char(1) DEFAULT 'N');
CREATE TABLE QMTitleTrack (titleID int NOT NULL, trackID int NOT NULL, sequence int NULL);
CREATE TABLE QMZone (trackID int NOT NULL, instanceID int NOT NULL, artistID int NULL);
CREATE TABLE QMZone2 (trackID int, artistID int, instanceID int);
CREATE TABLE QMInstance (
    instanceID int IDENTITY PRIMARY KEY,
    itrackID int NULL,
    itrackNM nvarchar(300) NULL,
    iartistID int NULL,
    iartistNM nvarchar(200) NULL,
    playURL varchar(500) NULL,
    sourceCD varchar(2) NULL,
    createDT datetime NULL,
    updateDT datetime NULL,
    activeYN char(1) DEFAULT 'Y',
    isMap char(1) DEFAULT 'N',
    idxState char(1) DEFAULT 'N',
    mappingCD varchar(2) NULL,
    artistID int NULL,
    trackID int NULL
);
CREATE TABLE QMValidator (
    instanceID int NULL,
    iartistID int NULL,
    itrackID int NULL,
    artistID int NULL,
    trackID int NULL,
    sourceCD varchar(2) NULL,
    actionCD char(1) NULL,
    errorCD varchar(30) NULL,
    workState char(1) DEFAULT 'N',
    createDT datetime NULL
);
-- Chart rows: LoadChartMusic fills QMChart; MapperSMD1 maps qmchartrack rows (filled from QMChart) to tracks.
CREATE TABLE QMChart (
    chartNM varchar(20) NULL, rankDT varchar(10) NULL, rankThis int NULL, rankLast int NULL, weeks int NULL,
    artistNM nvarchar(200) NULL, trackNM nvarchar(300) NULL
);
CREATE TABLE QMChartFailLog (
    chartNM varchar(20) NULL, rankDT varchar(10) NULL, rankThis int NULL, rankLast int NULL, weeks int NULL,
    artistNM nvarchar(200) NULL, trackNM nvarchar(300) NULL
);
CREATE TABLE QMChartLog (chartNM varchar(20) NULL, rankDT varchar(10) NULL, loadCNT int NULL, createDT datetime NULL);
CREATE TABLE qmchartrack (
    charttrackID int NOT NULL PRIMARY KEY,
    artistnm nvarchar(200) NULL,
    tracknm nvarchar(300) NULL,
    sourceCD varchar(2) NULL,
    artistid int NULL,
    trackID int NULL,
    mappingCD varchar(2) NULL,
    mapperkind int NULL,
    ismap char(1) DEFAULT 'N'
);
-- My Music Library (IndexMLD1) and members, plays and tags (SirenStat).
CREATE TABLE QSLibrary (
    libraryID int NOT NULL PRIMARY KEY,
    memberID int NULL,
    titleID int NULL, titleNM nvarchar(300) NULL,
    artistID int NULL, artistNM nvarchar(200) NULL,
    trackID int NULL, trackNM nvarchar(300) NULL,
    genreID int NULL, genreNM nvarchar(100) NULL,
    playURL varchar(500) NULL,
    sourceCD varchar(2) NULL,
    isMap char(1) DEFAULT 'N',
    idxState char(1) DEFAULT 'N'
);
CREATE TABLE QSLibTitle (
    memberID int, titleID int, titleNM nvarchar(300), artistID int, artistNM nvarchar(200), libraryID int, isMap char(1)
);
CREATE TABLE QSLibArtist (memberID int, artistID int, artistNM nvarchar(200), libraryID int, isMap char(1));
CREATE TABLE QSMember (memberID int NOT NULL PRIMARY KEY, memberNM nvarchar(100) NULL, pictureURL varchar(500) NULL);
CREATE TABLE QSTraceLog (memberID int NULL, dt datetime NULL, trackID int NULL);
CREATE TABLE QSTagging (tagdicID int NULL);
CREATE TABLE QSTagDic (tagdicID int NOT NULL PRIMARY KEY, tagdicNM nvarchar(100) NULL, genreID int NULL);
CREATE TABLE QMGenre (genreID int NOT NULL PRIMARY KEY, genreNM nvarchar(100) NULL);
CREATE TABLE QSPlayList (
    playlistID int NOT NULL PRIMARY KEY,
    memberID int NULL,
    playlistNM nvarchar(200) NULL,
    playlistTY varchar(2) NULL,
    jacketURL varchar(500) NULL,
    shareYN char(1) NULL,
    trackCNT int NULL,
    tracks nvarchar(2000) NULL,
    createDT datetime NULL,
    updateDT datetime NULL
);
