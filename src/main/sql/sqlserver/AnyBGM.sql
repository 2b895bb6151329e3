-- SQL Server database "AnyBGM" (ANYBGM; the stand-in matches names without case), as the SQL Server stand-in creates it.
-- Play ranking copied from MySQL by util.MakeABData (truncated and refilled each pass, rank 1000 = end marker).
CREATE TABLE y_rankfromqbox (
    rank int NOT NULL,
    trackID int NOT NULL,
    cnt int NOT NULL,
    createDT datetime NULL
);
-- Counter rows of test.DupicateMSSQL (IF EXISTS ... UPDATE ... ELSE INSERT).
CREATE TABLE w_duptest (
    dupID int NOT NULL,
    dupCNT int NOT NULL
);
