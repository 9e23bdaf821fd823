-- Stand-in for the MASTER6 Oracle database, on this machine's PostgreSQL: its login, the
-- checklist that Kps6_ergorama_init.DDD_DIOIKHTIKH_INIT reads, and a few rows.
DROP DATABASE IF EXISTS master6 WITH (FORCE);
DROP ROLE IF EXISTS "MASTER6";
CREATE ROLE "MASTER6" LOGIN PASSWORD '<DB_PASSWORD>';
CREATE DATABASE master6 OWNER "MASTER6";
\connect master6
SET ROLE "MASTER6";
CREATE SCHEMA kps6_ergorama_init;
CREATE TABLE kps6_ergorama_init.checklist (
  kodikos_mis integer NOT NULL,
  kodikos_ypoergou integer NOT NULL,
  id_erothma integer NOT NULL,
  id_category integer NOT NULL
);
INSERT INTO kps6_ergorama_init.checklist VALUES
  (5079923, 204037, 1203, 607),
  (5079923, 204037, 1201, 595),
  (5079923, 204037, 1204, 610),
  (5079923, 204037, 1202, 596),
  (5079923, 204037, 1200, 590),
  (5079923, 204038, 1199, 595);
CREATE FUNCTION kps6_ergorama_init.ddd_dioikhtikh_init(username text, lang text,
    mis integer, ypoergo integer, OUT rows refcursor) AS $$
BEGIN
  OPEN rows FOR SELECT id_category, id_erothma FROM kps6_ergorama_init.checklist
    WHERE kodikos_mis = mis AND kodikos_ypoergou = ypoergo ORDER BY id_erothma;
END
$$ LANGUAGE plpgsql;
