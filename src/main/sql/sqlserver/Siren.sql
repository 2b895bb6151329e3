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
