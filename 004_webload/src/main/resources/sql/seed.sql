-- The template that POST /license/addeval copies for an evaluation licence: its length (14 days) and
-- what it grants, nothing until an administrator sets the allowances of this row.
INSERT INTO customerhourslicense (customerid, hourslicensed, hoursused, starttime, endtime, vuhlicensed, vuhused,
        maxvu, maxtestruns, actualtestruns, maxtestduration, maxconcurrenttests, maxloadzones, dataretention,
        licensefeatures, totalmaxvu)
    SELECT 0, 0, 0, CURRENT_DATE, CURRENT_DATE + 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    WHERE NOT EXISTS (SELECT 1 FROM customerhourslicense WHERE customerid = 0);
