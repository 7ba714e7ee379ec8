-- Example data for the DB2 stand-in: periods, a period group, the SEVENT_MINDIM period, and a table of events
INSERT INTO STATS.SPERIOD VALUES (1, 1, '2026-01-01 00:00:00'), (2, 2, '2026-06-01 00:00:00'), (3, 3, '2025-01-01 00:00:00');
INSERT INTO STATS.SPERIODMEMBER VALUES (2, 20);
INSERT INTO STATS.SEVENT_MINDIM VALUES (3);

-- Events with the 40 columns of the windows table: C02 timestamp, C04 count, C05 period, C19 a key
CREATE TABLE STATS.EVENTS AS SELECT * FROM SESSION.STATS_TMPTHRESHOLD_WINDOWS WITH NO DATA;
INSERT INTO STATS.EVENTS (C01, C02, C04, C05, C19) VALUES
    (1, '2026-03-02 08:00:00', 2, 2, 'north'),
    (2, '2026-03-02 08:30:00', 3, 2, 'north'),
    (3, '2026-03-02 08:45:00', 1, 2, 'south'),
    (4, '2026-03-02 10:00:00', 4, 2, 'south'),
    (5, '2026-03-02 10:30:00', 5, 2, 'south');
