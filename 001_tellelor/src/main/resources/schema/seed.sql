-- Seed rows: the application, its language, skin, layout, positions, a CMS page (the home page)
-- with its content, and the policy that shows action pages inside the home page's layout.
insert into adm_app (app_id, name) values (1, 'WAK');
insert into ly_language (id, code, name) values (1, 'en', 'English');
insert into ly_skin (id, code, name, uri) values (1, 'default', 'Default', '/skins/default/style.css');
insert into ly_layout (id, code, name, uri) values (1, 'default', 'Default layout', '/layout/default.jsp');
insert into ly_position (id, code) values (1, 'main');
insert into ly_position (id, code) values (2, 'side');
insert into ly_module_type (id, code, name) values (1, 'html', 'HTML');
insert into ly_module (id, code, module_type_id, content) values (1, 'welcome', 1, '<p>Welcome to the wak application.</p>');
insert into ly_page (id, code, title, uri, status, layout_id) values (1, 'home', 'Home', '/index.jsp', 1, 1);
insert into ly_page_entry (id, page_id, position_id, module_id, title, show_title) values (1, 1, 1, 1, 'Welcome', 1);
insert into ly_page_wrap_policy (id, page_id, url_regex) values (1, 1, '/example/.*');
