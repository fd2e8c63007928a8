-- Stand-in for the Oracle IVRCFG database: its tables in H2 and a small sample configuration.
-- DNIS 8775577414: an active service; 8775577415: an inactive configuration;
-- 8775577416: a service with no configuration; 8775577417: an active service with no global node.

CREATE TABLE service_config (service_id INT PRIMARY KEY, root_node_id INT, langcode VARCHAR(20),
	environment VARCHAR(20), active_ynflag CHAR(1));
CREATE TABLE dnis_service (dnis VARCHAR(15) PRIMARY KEY, service_id INT);
CREATE TABLE node (id INT PRIMARY KEY, service_id INT, node_name VARCHAR(50), node_type_code VARCHAR(20),
	transfer_pn VARCHAR(15), is_root_ynflag CHAR(1), sp_name VARCHAR(100), transfer_type_code VARCHAR(20));
CREATE TABLE exit_option (id INT PRIMARY KEY, start_node_id INT, decision_value VARCHAR(30),
	recognition_code VARCHAR(30), end_node_id INT);
CREATE TABLE prompt (node_id INT, prompt_type_code VARCHAR(20), language_code VARCHAR(5),
	sequence_number INT, prompt_text VARCHAR(200), extension VARCHAR(5));
-- a property with no node_id belongs to the service's global node
CREATE TABLE node_property (service_id INT, node_id INT, prop_type_name VARCHAR(30), prop_value VARCHAR(100));
CREATE TABLE lang (lang VARCHAR(5) PRIMARY KEY);

INSERT INTO lang VALUES ('en'), ('fr');

INSERT INTO service_config VALUES (1, 101, 'en,fr', 'qa', 'Y'), (2, 201, 'en', 'qa', 'N'),
	(4, 401, 'en', 'qa', 'Y');
INSERT INTO dnis_service VALUES ('8775577414', 1), ('8775577415', 2), ('8775577416', 3), ('8775577417', 4);

INSERT INTO node VALUES
	(100, 1, 'global', 'global', NULL, 'N', NULL, NULL),
	(101, 1, 'main menu', 'menu', NULL, 'Y', NULL, NULL),
	(102, 1, 'balance', 'prompt', NULL, 'N', 'IVRCFG.dbaccess', NULL),
	(103, 1, 'agent', 'transfer', '8005550199', 'N', NULL, 'blind'),
	(104, 1, 'goodbye', 'exit', NULL, 'N', NULL, NULL),
	(201, 2, 'main menu', 'menu', NULL, 'Y', NULL, NULL),
	(401, 4, 'main menu', 'menu', NULL, 'Y', NULL, NULL);

INSERT INTO exit_option VALUES
	(1, 101, '1', 'balance', 102),
	(2, 101, '0', 'agent', 103),
	(3, 102, 'done', 'done', 104),
	(4, 100, 'maxnoinput', 'maxnoinput', 103),
	(5, 100, 'maxnomatch', 'maxnomatch', 103),
	(6, 100, 'maxout', 'maxout', 104);

INSERT INTO prompt VALUES
	(101, 'init', 'en', 1, 'Welcome.', 'wav'),
	(101, 'init', 'en', 2, 'For your balance press 1, for an agent press 0.', 'wav'),
	(101, 'init', 'fr', 1, 'Bienvenue.', 'wav'),
	(101, 'init', 'fr', 2, 'Pour votre solde, faites le 1; pour un agent, faites le 0.', 'wav'),
	(102, 'init', 'en', 1, 'Here is your balance.', NULL),
	(103, 'init', 'en', 1, 'Please hold for an agent.', 'wav'),
	(104, 'init', 'en', 1, 'Goodbye.', 'wav'),
	(104, 'init', 'fr', 1, 'Au revoir.', 'wav');

INSERT INTO node_property VALUES
	(1, 100, 'maxtries', '4'),
	(1, 100, 'maxnoinput', '2'),
	(1, 100, 'maxnomatch', '2'),
	(1, NULL, 'greeting', 'short'),
	(1, 101, 'timeout', '7s'),
	(4, 401, 'timeout', '7s'),
	(4, NULL, 'greeting', 'short');
