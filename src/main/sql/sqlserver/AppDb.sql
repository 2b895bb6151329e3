-- SQL Server database "AppDb" (qm.qmUtil's URL), as the SQL Server stand-in creates it (see Siren.sql's header).

-- qm.InstanceSync (through qm.InstanceMatcher) inserts without column lists, so the order counts here.
CREATE TABLE QMInstance (
    instanceID int IDENTITY PRIMARY KEY,
    itrackNM nvarchar(300) NULL,
    iartistID int NULL,
    iartistNM nvarchar(200) NULL,
    activeYN char(1) DEFAULT 'Y',
    isMap char(1) DEFAULT 'N',
    mappingCD varchar(2) NULL,
    updateDT datetime NULL
);
CREATE TABLE QMArtist (
    artistID int IDENTITY PRIMARY KEY,
    artistNM nvarchar(200) NULL,
    artistNMs nvarchar(400) NULL,
    resolution varchar(20) NULL,
    sourceCD varchar(2) NULL,
    imageURL varchar(500) NULL,
    createDT datetime NULL,
    updateDT datetime NULL,
    isMap char(1) NULL
);
CREATE TABLE QMArtistPool (artistID int NOT NULL, artistNM nvarchar(200) NULL, iArtistID int NULL);
CREATE TABLE QMTrack (
    trackID int IDENTITY PRIMARY KEY,
    trackNM nvarchar(300) NULL,
    artistID int NULL,
    createDT datetime NULL,
    updateDT datetime NULL,
    artistNM nvarchar(200) NULL,
    isMap char(1) NULL
);
CREATE TABLE QMTrackPool (trackID int NOT NULL, trackNM nvarchar(300) NULL);
CREATE TABLE QMTitleTrack (
    titleID int, trackID int, diskID int, mediaID int, diskNO int, sequence int, artistID int, titleNM nvarchar(300)
);
CREATE TABLE QMZone (trackID int NOT NULL, instanceID int NOT NULL, artistID int NULL, validYN char(1) NULL);

-- qm.imagecheck and qm.imagecrawler (+ crawlerrhapsody): album jackets of the titles.
CREATE TABLE qmtitle (
    titleID int NOT NULL PRIMARY KEY,
    titlenm nvarchar(300) NULL,
    artistnm nvarchar(200) NULL,
    jacketURL varchar(500) NULL,
    imagechk char(1) DEFAULT 'N',
    updatedt datetime NULL
);
CREATE TABLE QmtitleImageUrl (titleID int NOT NULL PRIMARY KEY, jacketURL varchar(500) NULL);
