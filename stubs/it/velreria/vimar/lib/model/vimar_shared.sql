-- Stand-in for the panel's shared data: the schema of ContentDataWrapper's database and the rows
-- of a panel at rest. Cameras, intercoms, functions and doors are the installer's: none here.
CREATE TABLE status_flags (name TEXT PRIMARY KEY, value INTEGER NOT NULL);
CREATE TABLE system_flags (name TEXT PRIMARY KEY, value INTEGER NOT NULL);
CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE configurable_items (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, value TEXT, targa TEXT, function TEXT, description TEXT, image_name TEXT);
CREATE TABLE missed_calls (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT, file_name TEXT, info TEXT, upload_flag INTEGER NOT NULL DEFAULT 0, viewed INTEGER NOT NULL DEFAULT 0, delete_flag INTEGER NOT NULL DEFAULT 0);
CREATE TABLE notifications (module_name TEXT PRIMARY KEY, description TEXT, timestamp TEXT, display INTEGER NOT NULL DEFAULT 0);
CREATE TABLE users (name TEXT PRIMARY KEY, current INTEGER NOT NULL DEFAULT 0);
CREATE TABLE user_permissions (user TEXT NOT NULL, permission TEXT NOT NULL);
INSERT INTO status_flags VALUES ('MASTER', 1), ('USER_ABSENT', 0), ('MUTE', 0), ('DOOR_OPEN', 0), ('SDCARD', 0), ('VIDEO_ENTRYPHONE_LOG', 0), ('CONFIGURED_VTS10', 1), ('LAST_TARGA', 0), ('RINGTONE_TIMEOUT', 30000);
INSERT INTO system_flags VALUES ('AUDIO_OUT', 0), ('RELOAD_DATA', 0);
INSERT INTO settings VALUES ('CALLS_SETTINGS_STATUS', '0'), ('CALLS_SETTINGS_SAVE_ON_SD', '0'), ('CALLS_SETTINGS_ANSWER_DELAY', '10'), ('SPEAKER_VOLUME', '4'), ('RINGTONES_VOLUME', '5');
INSERT INTO configurable_items (type, value, description) VALUES ('RINGTONE', 'Ring_Classic_02.ogg', 'Door'), ('RINGTONE', 'Ring_Digital_02.ogg', 'Intercom'), ('RINGTONE', 'Ring_Synth_02.ogg', 'Landing');
INSERT INTO users VALUES ('user', 1);
INSERT INTO user_permissions VALUES ('user', 'VIEW_VIDEOCAMS_CYCLE'), ('user', 'VIEW_MISSED_CALLS');
