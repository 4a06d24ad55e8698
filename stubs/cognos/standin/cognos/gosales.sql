-- Data set of the stand-in Cognos dispatcher (standin.cognos): the tables of the package "GO sales (query)".
-- One statement per line group, ended by ';'. Tables become query subjects, columns query items; keys and
-- foreign keys decide the usage (identifier) and the joins.
CREATE SCHEMA GOSALES;
CREATE TABLE GOSALES."Products" ("Product number" INTEGER PRIMARY KEY, "Product name" VARCHAR(40) NOT NULL,
  "Product line" VARCHAR(30) NOT NULL, "Unit cost" DECIMAL(9,2), "Introduced" DATE);
CREATE TABLE GOSALES."Retailers" ("Retailer code" INTEGER PRIMARY KEY, "Retailer name" VARCHAR(40) NOT NULL,
  "Country" VARCHAR(30));
CREATE TABLE GOSALES."Sales" ("Order number" INTEGER, "Product number" INTEGER REFERENCES GOSALES."Products",
  "Retailer code" INTEGER REFERENCES GOSALES."Retailers", "Order date" DATE, "Shipped" TIMESTAMP(0),
  "Quantity" SMALLINT, "Revenue" DECIMAL(12,2), "Discount" DOUBLE, PRIMARY KEY ("Order number", "Product number"));
INSERT INTO GOSALES."Products" VALUES
  (1, 'TrailChef Water Bag', 'Camping Equipment', 4.25, DATE '2019-03-01'),
  (2, 'Star Lite tent', 'Camping Equipment', 131.00, DATE '2018-06-15'),
  (3, 'Canyon Mule Carryall', 'Camping Equipment', 21.40, NULL),
  (4, 'Hailstorm Steel Irons', 'Golf Equipment', 312.80, DATE '2020-01-10'),
  (5, 'Course Pro Putter', 'Golf Equipment', 57.90, DATE '2020-02-20'),
  (6, 'Insect Bite Relief', 'Outdoor Protection', 2.10, DATE '2017-05-05'),
  (7, 'Sun Shelter 30', 'Outdoor Protection', 3.75, DATE '2017-05-05');
INSERT INTO GOSALES."Retailers" VALUES
  (10, 'Alpine Outfitters', 'Switzerland'),
  (20, 'Fairway Direct', 'United States'),
  (30, 'Bushwalker & Co', 'Australia'),
  (40, 'Nordic Trail', NULL);
INSERT INTO GOSALES."Sales" VALUES
  (1001, 1, 10, DATE '2023-01-12', TIMESTAMP '2023-01-14 09:30:00', 120, 690.00, 0.0),
  (1001, 2, 10, DATE '2023-01-12', TIMESTAMP '2023-01-14 09:30:00', 8, 1572.00, 0.05),
  (1002, 4, 20, DATE '2023-02-03', TIMESTAMP '2023-02-06 16:05:00', 5, 2345.00, 0.1),
  (1002, 5, 20, DATE '2023-02-03', NULL, 14, 1215.90, 0.0),
  (1003, 6, 30, DATE '2023-02-20', TIMESTAMP '2023-02-21 08:00:00', 300, 990.00, 0.0),
  (1003, 7, 30, DATE '2023-02-20', TIMESTAMP '2023-02-21 08:00:00', 250, 1312.50, 0.02),
  (1004, 3, 40, DATE '2023-03-08', TIMESTAMP '2023-03-10 11:45:00', 40, 1284.00, 0.0),
  (1004, 1, 40, DATE '2023-03-08', TIMESTAMP '2023-03-10 11:45:00', 60, 345.00, 0.0),
  (1005, 2, 30, DATE '2023-04-01', TIMESTAMP '2023-04-03 13:20:00', 3, 630.00, 0.0),
  (1005, 4, 10, DATE '2023-04-01', TIMESTAMP '2023-04-05 10:00:00', 2, 1060.00, 0.15),
  (1006, 5, 20, DATE '2023-04-18', TIMESTAMP '2023-04-19 15:10:00', 9, 781.65, 0.0),
  (1006, 6, 20, DATE '2023-04-18', TIMESTAMP '2023-04-19 15:10:00', 180, 612.00, 0.0);
