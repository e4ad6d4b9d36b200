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

-- Example orders: two regions, three products, first half of 2026
insert into orders (order_id, customer, region, ordered, status) values (1, 'Alder Foods', 'North', date '2026-01-05', 'CLOSED');
insert into orders (order_id, customer, region, ordered, status) values (2, 'Birch Market', 'North', date '2026-01-20', 'CLOSED');
insert into orders (order_id, customer, region, ordered, status) values (3, 'Cedar Shop', 'South', date '2026-02-02', 'CLOSED');
insert into orders (order_id, customer, region, ordered, status) values (4, 'Dogwood Deli', 'South', date '2026-02-14', 'CLOSED');
insert into orders (order_id, customer, region, ordered, status) values (5, 'Elm Grocers', 'North', date '2026-03-03', 'CLOSED');
insert into orders (order_id, customer, region, ordered, status) values (6, 'Fir Stores', 'South', date '2026-03-21', 'CLOSED');
insert into orders (order_id, customer, region, ordered, status) values (7, 'Alder Foods', 'North', date '2026-04-08', 'OPEN');
insert into orders (order_id, customer, region, ordered, status) values (8, 'Cedar Shop', 'South', date '2026-04-19', 'OPEN');
insert into orders (order_id, customer, region, ordered, status) values (9, 'Birch Market', 'North', date '2026-05-11', 'OPEN');
insert into orders (order_id, customer, region, ordered, status) values (10, 'Gum Tree Cafe', 'South', date '2026-05-27', 'OPEN');
insert into orders (order_id, customer, region, ordered, status) values (11, 'Hazel Corner', 'North', date '2026-06-02', 'OPEN');
insert into orders (order_id, customer, region, ordered, status) values (12, 'Dogwood Deli', 'South', date '2026-06-15', 'OPEN');
insert into order_line values (1, 1, 'Apple', 10, 25.00);
insert into order_line values (2, 1, 'Pear', 4, 12.00);
insert into order_line values (3, 2, 'Apple', 6, 15.00);
insert into order_line values (4, 3, 'Plum', 8, 28.00);
insert into order_line values (5, 3, 'Apple', 2, 5.00);
insert into order_line values (6, 4, 'Pear', 10, 30.00);
insert into order_line values (7, 5, 'Plum', 3, 10.50);
insert into order_line values (8, 5, 'Pear', 5, 15.00);
insert into order_line values (9, 6, 'Apple', 12, 30.00);
insert into order_line values (10, 7, 'Apple', 7, 17.50);
insert into order_line values (11, 8, 'Plum', 6, 21.00);
insert into order_line values (12, 9, 'Pear', 9, 27.00);
insert into order_line values (13, 10, 'Apple', 4, 10.00);
insert into order_line values (14, 10, 'Plum', 2, 7.00);
insert into order_line values (15, 11, 'Pear', 1, 3.00);
insert into order_line values (16, 12, 'Apple', 5, 12.50);

-- Access rules. Groups: managers; sales with its sub group north_team; night_shift.
-- Users: ann (managers), bob (north_team), carl (sales, refused from this machine's address),
-- dora (night_shift, whose schedule never lets her in).
insert into adm_group (group_id, parent_group, group_name) values (1, null, 'managers');
insert into adm_group (group_id, parent_group, group_name) values (2, null, 'sales');
insert into adm_group (group_id, parent_group, group_name) values (3, 2, 'north_team');
insert into adm_group (group_id, parent_group, group_name) values (4, null, 'night_shift');
insert into adm_user (user_id, user_name, email, group_id) values (1, 'ann', 'ann@localhost', 1);
insert into adm_user (user_id, user_name, email, group_id) values (2, 'bob', 'bob@localhost', 3);
insert into adm_user (user_id, user_name, email, group_id) values (3, 'carl', 'carl@localhost', 2);
insert into adm_user (user_id, user_name, email, group_id) values (4, 'dora', 'dora@localhost', 4);
insert into adm_group_user values (1, 1);
insert into adm_group_user values (3, 2);
insert into adm_group_user values (2, 3);
insert into adm_group_user values (4, 4);
-- Modules (named like the action keys) and rights: everybody may read (R); managers may create
-- (I), modify (U) and remove (D) orders; sales (and so north_team) may modify them only.
insert into adm_module (module_id, app_id, module_type, module_name, description, include_menu) values (1, 1, 'screen', '/example/orders', 'Orders', 1);
insert into adm_module (module_id, app_id, module_type, module_name, description, include_menu) values (2, 1, 'screen', '/example/sales', 'Sales', 1);
insert into adm_module_right values (1, 'R', 1);
insert into adm_module_right values (2, 'R', 1);
insert into adm_group_module values (1, 1, 'I', 1);
insert into adm_group_module values (1, 1, 'U', 1);
insert into adm_group_module values (1, 1, 'D', 1);
insert into adm_group_module values (2, 1, 'I', 0);
insert into adm_group_module values (2, 1, 'U', 1);
-- Data permission on the data type Region: readable by default; north_team may not read South.
insert into adm_data_type (data_type_id, name, description) values (1, 'Region', 'Sales regions');
insert into adm_data_type_right values (1, 'R', 1);
insert into adm_data_class (data_class_id, data_type_id, name) values (1, 1, '*');
insert into adm_data_class (data_class_id, data_type_id, name) values (2, 1, 'South');
insert into adm_data_class_detail values (2, 'South');
insert into adm_group_data_class values (1, 1, 'R', 1);
insert into adm_group_data_class values (3, 2, 'R', 0);
-- IP lists: loopback addresses are allowed, except for carl.
insert into adm_ip (ip_id, name, grant_type) values (1, 'loopback', 1);
insert into adm_ip_detail values (1, '127\..*');
insert into adm_ip_detail values (1, '0:0:0:0:0:0:0:1');
insert into adm_ip_user values (3, 1, 0);
-- Schedules (day 1 Sunday .. 7 Saturday): always for managers and sales, never for night_shift.
insert into adm_schedule values (1, 'always');
insert into adm_schedule values (2, 'never');
insert into adm_schedule_detail values (1, 1, null, null);
insert into adm_schedule_detail values (1, 2, null, null);
insert into adm_schedule_detail values (1, 3, null, null);
insert into adm_schedule_detail values (1, 4, null, null);
insert into adm_schedule_detail values (1, 5, null, null);
insert into adm_schedule_detail values (1, 6, null, null);
insert into adm_schedule_detail values (1, 7, null, null);
insert into adm_group_schedule values (1, 1);
insert into adm_group_schedule values (2, 1);
insert into adm_group_schedule values (4, 2);
-- Menus: Home for everybody logged in; Orders for managers and sales; Sales for managers.
insert into ly_menu (id, parent_id, menu_type, code, name, content, access_type) values (1, null, 'link', 'home', 'Home', '/', 1);
insert into ly_menu (id, parent_id, menu_type, code, name, content, access_type) values (2, null, 'link', 'orders', 'Orders', '/example/orders.jsp', 0);
insert into ly_menu (id, parent_id, menu_type, code, name, content, access_type) values (3, null, 'link', 'sales', 'Sales', '/example/sales.jsp', 0);
insert into ly_group_menu values (2, 1, 1);
insert into ly_group_menu values (2, 2, 1);
insert into ly_group_menu values (3, 1, 1);
