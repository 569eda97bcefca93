-- The tables that the importer and the Console write, in the form the schema migrations start from.
CREATE TABLE IF NOT EXISTS SessionData (
    SessionID serial PRIMARY KEY,
    Name text NOT NULL,
    path text,
    StartTime timestamp,
    TerminateTime timestamp,
    reportresolution integer,
    ReturnCode text,
    FailedReason text,
    aitestdescription text,
    description text,
    goals text,
    aicustom1 text
);

CREATE TABLE IF NOT EXISTS sessionstatdef (
    id serial PRIMARY KEY,
    sessionid integer NOT NULL,
    generatorname text,
    measurementid integer DEFAULT 0,
    measurementname text,
    measurementtype text
);

CREATE TABLE IF NOT EXISTS sessionstatdata (
    id integer NOT NULL,
    time double precision NOT NULL,
    loadsize double precision,
    cur_value double precision,
    avg_value double precision,
    min_value double precision,
    max_value double precision,
    count_value double precision,
    sum_value double precision,
    stdev_value double precision
);

CREATE INDEX IF NOT EXISTS sessionstatdata_id_time_idx ON sessionstatdata (id, time);

CREATE TABLE IF NOT EXISTS logdata (
    sessionid integer NOT NULL,
    time double precision,
    severity integer,
    agendaname text,
    generatorname text,
    message text,
    eventid integer
);
