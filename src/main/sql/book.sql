-- The book the app ships. Built by: sqlite3 target/assets/qbook.db < src/main/sql/book.sql (run in the project root).
-- Column order matters where the code reads by index (see the comments); ids compared with bound parameters are INT.
BEGIN;

-- read by index: id, title, subtitle, width (divides the screen width), height, publisher_id, audio_type
CREATE TABLE books (id INT, title TEXT, subtitle TEXT, width INT, height INT, publisher_id INT, audio_type TEXT);
INSERT INTO books VALUES (1, 'QBook', 'Sample book', 1024, 768, 1, 'wav');

-- read by index: id, identifier, book_id, width, height, page_number; additional_info by name
CREATE TABLE pages (id INT, identifier TEXT, book_id INT, width INT, height INT, page_number INT, additional_info TEXT);
INSERT INTO pages VALUES
  (1, 'story', 1, 1024, 768, 1, NULL),
  (2, 'play', 1, 1024, 768, 2, NULL),
  (3, 'links', 1, 1024, 1536, 3, NULL),
  (4, 'video', 1, 1024, 768, 4, 'video_page');

-- read by index: id, name, title, note, kind (= language_filter), flag (= sort_order)
CREATE TABLE filters (id INT, name TEXT, title TEXT, note TEXT, language_filter INT, sort_order INT);
INSERT INTO filters VALUES (1, 'en', 'English', NULL, 1, 1), (2, 'de', 'Deutsch', NULL, 1, 2);

CREATE TABLE pages_filters (page_id INT, filter_id INT);
INSERT INTO pages_filters SELECT p.id, f.id FROM pages p, filters f;

CREATE TABLE assets (id INT, identifier TEXT, type TEXT, width REAL, height REAL, duration REAL, scale REAL, filename TEXT, content BLOB);
INSERT INTO assets VALUES
  (1, 'blank', 'image/png', 1024, 768, 0, 1, 'blank.png', readfile('src/main/sql/media/blank.png')),
  (2, 'silence', 'audio/wav', 0, 0, 1, 1, 'silence.wav', readfile('src/main/sql/media/silence.wav')),
  (3, 'MyriadPro-Regular', 'font/ttf', 0, 0, 0, 1, 'MyriadPro-Regular.ttf', readfile('src/main/assets/MyriadPro-Regular.ttf')),
  (4, 'video', 'video/mp4', 64, 48, 1, 1, 'video.mp4', readfile('src/main/assets/video.mp4')),
  (5, 'background', 'image/png', 1024, 768, 0, 1, 'background.png', readfile('src/main/sql/media/background.png')),
  (6, 'sky', 'image/png', 1024, 300, 0, 1, 'sky.png', readfile('src/main/sql/media/sky.png')),
  (7, 'frame1', 'image/png', 200, 150, 0, 1, 'frame1.png', readfile('src/main/sql/media/frame1.png')),
  (8, 'frame2', 'image/png', 200, 150, 0, 1, 'frame2.png', readfile('src/main/sql/media/frame2.png')),
  (9, 'button', 'image/png', 100, 60, 0, 1, 'button.png', readfile('src/main/sql/media/button.png')),
  (10, 'button_selected', 'image/png', 100, 60, 0, 1, 'button_selected.png', readfile('src/main/sql/media/button_selected.png')),
  (15, 'page3', 'image/png', 1024, 1536, 0, 1, 'page3.png', readfile('src/main/sql/media/page3.png')),
  (16, 'sketch1', 'image/png', 1024, 768, 0, 1, 'sketch1.png', readfile('src/main/sql/media/sketch1.png')),
  (17, 'sketch2', 'image/png', 1024, 768, 0, 1, 'sketch2.png', readfile('src/main/sql/media/sketch2.png')),
  (18, 'sketch3', 'image/png', 1024, 768, 0, 1, 'sketch3.png', readfile('src/main/sql/media/sketch3.png')),
  (19, 'sketch4', 'image/png', 1024, 768, 0, 1, 'sketch4.png', readfile('src/main/sql/media/sketch4.png')),
  (11, 'story_en', 'text/plain', 824, 200, 0, 1, NULL, CAST('The cat sat.' AS BLOB)),
  (12, 'story_de', 'text/plain', 824, 200, 0, 1, NULL, CAST('Die Katze saß.' AS BLOB)),
  (13, 'greeting_en', 'text/plain', 600, 100, 0, 1, NULL, CAST('What is your name?' || char(10) || 'Hello #{name}!' AS BLOB)),
  (14, 'greeting_de', 'text/plain', 600, 100, 0, 1, NULL, CAST('Wie heißt du?' || char(10) || 'Hallo #{name}!' AS BLOB));

-- read by index 0-12: id, identifier, type, page_id, z_order, x, y, width, height, angle, loading_priority,
-- appearance_start_time, under_audio; additional_info (the element's options) and parent_element_id by name
CREATE TABLE elements (id INT, identifier TEXT, type INT, page_id INT, z_order INT, origin_x REAL, origin_y REAL,
  width REAL, height REAL, angle REAL, loading_priority INT, appearance_start_time REAL, under_audio INT,
  additional_info TEXT, parent_element_id INT);
INSERT INTO elements (id, identifier, type, page_id, z_order, origin_x, origin_y, width, height, additional_info, parent_element_id) VALUES
  (101, 'background', 1, 1, 0, 0, 0, 1024, 768, NULL, NULL),
  (102, 'parallax', 1, 1, 1, 0, 0, 1024, 300, NULL, NULL),
  (103, 'story_en', 300, 1, 2, 100, 450, 824, 200, NULL, NULL),
  (104, 'story_de', 300, 1, 2, 100, 450, 824, 200, NULL, NULL),
  (201, 'animation', 2, 2, 1, 20, 20, 200, 150, NULL, NULL),
  (202, 'sound', 100, 2, 1, 240, 20, 60, 60, NULL, NULL),
  (203, 'audio_button', 502, 2, 1, 320, 20, 100, 60, NULL, NULL),
  (204, 'hide', 500, 2, 2, 0, 80, 100, 60, NULL, 203),
  (205, 'greeting_en', 300, 2, 1, 20, 300, 600, 100, NULL, NULL),
  (206, 'greeting_de', 300, 2, 1, 20, 300, 600, 100, NULL, NULL),
  (207, 'name_box', 600, 2, 1, 20, 200, 300, 50, NULL, NULL),
  (208, 'notes', 50001, 2, 1, 400, 200, 300, 80, 'textview_notes', NULL),
  (209, 'agree', 50001, 2, 1, 720, 200, 80, 40, 'switch_agree', NULL),
  (301, 'url', 500, 3, 1, 20, 20, 100, 60, NULL, NULL),
  (302, 'bookmark', 500, 3, 1, 140, 20, 100, 60, 'bookmark', NULL),
  (303, 'pdf', 500, 3, 1, 260, 20, 100, 60, 'pdf;1', NULL),
  (304, 'show_image', 500, 3, 1, 380, 20, 100, 60, 'show_image', NULL),
  (305, 'autoplay', 500, 3, 1, 500, 20, 100, 60, 'autoplay', NULL),
  (306, 'to_german', 500, 3, 1, 620, 20, 100, 60, 'switch_language:de', NULL),
  (307, 'to_english', 500, 3, 1, 620, 20, 100, 60, 'switch_language:en', NULL),
  (308, 'reset', 500, 3, 1, 740, 20, 100, 60, 'reset_user_data', NULL),
  (309, 'menu', 505, 3, 1, 860, 20, 100, 60, NULL, NULL),
  (310, 'language_en', 5001, 3, 1, 20, 100, 100, 60, NULL, NULL),
  (311, 'language_de', 5001, 3, 1, 20, 100, 100, 60, NULL, NULL),
  (312, 'photo', 10, 3, 1, 140, 100, 200, 150, 'photo', NULL),
  (313, 'pick_photo', 500, 3, 1, 360, 100, 100, 60, 'access_photo', NULL),
  (314, 'scroll', 400, 3, 1, 480, 100, 100, 60, NULL, NULL),
  (316, 'scroll_later', 400, 3, 1, 600, 100, 100, 60, NULL, NULL),
  (315, 'page', 1, 3, 0, 0, 0, 1024, 1536, NULL, NULL),
  (401, 'video', 200, 4, 1, 0, 0, 1024, 768, NULL, NULL);

-- elements of one language: 103-104, 205-206, 306-307, 310-311 (en, de); all others show in both
CREATE TABLE elements_filters (element_id INT, filter_id INT);
INSERT INTO elements_filters SELECT id, 1 FROM elements WHERE id NOT IN (104, 206, 307, 311);
INSERT INTO elements_filters SELECT id, 2 FROM elements WHERE id NOT IN (103, 205, 306, 310);

CREATE TABLE comics_effects (element_id INT, parallaxEnabled INT, parallaxIntensity INT);
INSERT INTO comics_effects VALUES (102, 1, 20);

CREATE TABLE element_group (element_id INT, page_id INT, group_order INT);

CREATE TABLE elements_assets (element_id INT, asset_id INT, sort_order INT, additional_info TEXT);
INSERT INTO elements_assets VALUES
  (101, 5, 1, NULL), (102, 6, 1, NULL),
  (103, 11, 1, NULL), (103, 2, 2, NULL), (104, 12, 1, NULL), (104, 2, 2, NULL),
  (201, 7, 1, NULL), (201, 8, 2, NULL), (202, 2, 1, NULL),
  (203, 9, 1, 'normal'), (203, 10, 2, 'selected'), (203, 2, 3, NULL),
  (205, 13, 1, NULL), (205, 2, 2, NULL), (206, 14, 1, NULL), (206, 2, 2, NULL),
  (304, 1, 1, NULL), (304, 2, 2, NULL), (315, 15, 1, NULL), (401, 4, 1, NULL);

-- read by index: id, element_id, highlightable, deactivate_on_exit, true_on_exit, volume, command
CREATE TABLE basic_interactions (id INT, element_id INT, highlightable INT, deactivate_on_exit INT, true_on_exit INT, volume INT, command TEXT);
INSERT INTO basic_interactions VALUES
  (1, 204, 0, 0, 0, 0, 'hide sibling'),
  (2, 207, 0, 0, 0, 0, 'input://textbox/name'),
  (3, 301, 0, 0, 0, 0, 'https://www.example.com'),
  (4, 302, 0, 0, 0, 0, '2'),
  (5, 303, 0, 0, 0, 0, 'manual.pdf'),
  (6, 308, 0, 0, 0, 0, 'name'),
  (7, 309, 0, 0, 0, 0, 'open menu'),
  (8, 310, 0, 0, 0, 0, '1'),
  (9, 311, 0, 0, 0, 0, '0'),
  (10, 313, 0, 0, 0, 0, 'photo');

CREATE TABLE event_trigger_options (element_id INT, autostart INT, repeat INT, target_identifiers TEXT, options TEXT);
-- options: the third part, where there is one, is the delay in seconds
INSERT INTO event_trigger_options VALUES (314, 0, 0, 'bottom', 'scroll'), (316, 0, 1, 'bottom', 'scroll;bottom;1');

CREATE TABLE viewports (id INT, page_id INT, identifier TEXT, x REAL, y REAL, width REAL, height REAL);
INSERT INTO viewports VALUES (1, 3, 'bottom', 0, 768, 1024, 768);

CREATE TABLE audio_options (element_id INT, loop INT, auto_start INT);
INSERT INTO audio_options VALUES (202, 0, 1);

CREATE TABLE animation_options (id INT, element_id INT, frame_interval INT, loop INT, loop_interval INT, freezes_when_done INT, auto_start INT);
INSERT INTO animation_options VALUES (1, 201, 200, 1, 0, 0, 1);

-- read by index: id, element_id, text, start (s), duration (s), location, length (characters), font_size
CREATE TABLE text_timings (id INT, element_id INT, text TEXT, start REAL, duration REAL, location INT, length INT, font_size INT);
INSERT INTO text_timings VALUES
  (1, 103, 'The', 0, 0.3, 0, 3, 24), (2, 103, 'cat', 0.3, 0.3, 4, 3, 24), (3, 103, 'sat.', 0.6, 0.4, 8, 4, 24),
  (4, 104, 'Die', 0, 0.3, 0, 3, 24), (5, 104, 'Katze', 0.3, 0.3, 4, 5, 24), (6, 104, 'saß.', 0.6, 0.4, 10, 4, 24),
  (7, 205, 'What', 0, 1, 0, 4, 24), (8, 206, 'Wie', 0, 1, 0, 3, 24);

-- words (parent 0) with their audio and touch box; letters are children of a word, located within it ('Die' comes after its letters)
CREATE TABLE sub_texts (id INT, element_id INT, asset_id INT, name TEXT, location INT, length INT, track_number INT,
  origin_x REAL, origin_y REAL, x REAL, y REAL, width REAL, height REAL, prerendered INT, parent_sub_text_id INT,
  presentation_asset_id INT, additional_info TEXT);
INSERT INTO sub_texts (id, element_id, asset_id, name, location, length, x, y, width, height, parent_sub_text_id) VALUES
  (1, 103, 2, 'The', 0, 3, 100, 450, 60, 40, 0), (2, 103, 2, 'cat', 4, 3, 170, 450, 55, 40, 0),
  (3, 103, 2, 'sat.', 8, 4, 235, 450, 60, 40, 0),
  (4, 103, 2, 'c', 0, 1, 170, 450, 18, 40, 2), (5, 103, 2, 'a', 1, 1, 188, 450, 18, 40, 2),
  (6, 103, 2, 't', 2, 1, 206, 450, 18, 40, 2),
  (8, 104, 2, 'Katze', 4, 5, 165, 450, 95, 40, 0), (9, 104, 2, 'saß.', 10, 4, 270, 450, 65, 40, 0),
  (10, 104, 2, 'D', 0, 1, 100, 450, 18, 40, 7), (11, 104, 2, 'i', 1, 1, 118, 450, 18, 40, 7),
  (12, 104, 2, 'e', 2, 1, 136, 450, 18, 40, 7), (7, 104, 2, 'Die', 0, 3, 100, 450, 55, 40, 0);

-- read by index: id, asset_id, start, len, font_id (= the font's asset id), font_name, font_size, leading, rgb;
-- status by name: 0 base style, 1 primary and 2 secondary highlight colour
CREATE TABLE text_attributes (id INT, asset_id INT, start INT, len INT, font_id INT, font_name TEXT, font_size REAL, leading REAL, rgb TEXT, status INT);
INSERT INTO text_attributes SELECT a.id * 10 + s.column1, a.id, 0, length(CAST(a.content AS TEXT)), 3, 'MyriadPro-Regular', 24, 0, s.column2, s.column1
  FROM assets a, (VALUES (0, '#000000'), (1, '#CC0000'), (2, '#0000CC')) s WHERE a.type LIKE 'text%';

-- read by index: id, asset_id, leading, first_indent, alignment (0 left, 1 center, 2 right, 4 none), right_indent, space_before, space_after
CREATE TABLE paragraph_attributes (id INT, asset_id INT, leading INT, first_indent INT, alignment INT, right_indent INT, space_before INT, space_after INT);
INSERT INTO paragraph_attributes SELECT id, id, 0, 0, 0, 0, 0, 0 FROM assets WHERE type LIKE 'text%';

CREATE TABLE page_thumbs (id INT, page_id INT, asset_id INT);
CREATE TABLE page_thumbs_filters (page_thumb_id INT, filter_id INT);
-- each page its own thumbnail: the backgrounds of pages 1 and 3, the animation's frames for pages 2 and 4
INSERT INTO page_thumbs SELECT p.id * 10 + f.id, p.id, CASE p.id WHEN 1 THEN 5 WHEN 2 THEN 7 WHEN 3 THEN 15 ELSE 8 END FROM pages p, filters f;
INSERT INTO page_thumbs_filters SELECT p.id * 10 + f.id, f.id FROM pages p, filters f;

-- paint mode picks sketch N for thumbnail N, so there is one sketch per page
CREATE TABLE extra_modules (id INT, book_id INT, type_description TEXT);
CREATE TABLE extra_modules_assets (extra_module_id INT, asset_id INT, sort_order INT);
INSERT INTO extra_modules VALUES (1, 1, 'paint');
INSERT INTO extra_modules_assets SELECT 1, 15 + page_number, page_number FROM pages;

CREATE TABLE book_options (book_id INT, key TEXT, is_on INT);
INSERT INTO book_options VALUES (1, 'recording', 1), (1, 'painting', 1), (1, 'has_autoplay', 1), (1, 'has_book_owner', 1);

CREATE TABLE filter_options (filter_id INT, key TEXT, is_on INT);
INSERT INTO filter_options SELECT f.id, k.column1, 1 FROM filters f, (VALUES ('word_touchable'), ('letter_touchable'), ('has_autoplay')) k;

-- a sound that only a tap plays (page 2); a sign-language video with its minimise button (page 4, German only);
-- the greeting once more, without word timings (page 2, German only); an animation that has no picture (page 2)
INSERT INTO elements (id, identifier, type, page_id, z_order, origin_x, origin_y, width, height, additional_info, parent_element_id) VALUES
  (210, 'tap_sound', 100, 2, 1, 840, 20, 60, 60, NULL, NULL),
  (402, 'sign_video', 201, 4, 2, 620, 300, 320, 240, 'min_button;top;right', NULL),
  (211, 'greeting_untimed', 300, 2, 1, 20, 450, 600, 100, NULL, NULL),
  (212, 'animation_without_frames', 2, 2, 1, 20, 600, 100, 100, NULL, NULL);
INSERT INTO elements_filters VALUES (210, 1), (210, 2), (402, 2), (211, 2), (212, 1), (212, 2);
INSERT INTO elements_assets VALUES (210, 2, 1, NULL), (402, 4, 1, NULL), (211, 14, 1, NULL), (211, 2, 2, NULL), (212, 2, 1, NULL);
INSERT INTO animation_options VALUES (2, 212, 200, 1, 0, 0, 1);

COMMIT;
