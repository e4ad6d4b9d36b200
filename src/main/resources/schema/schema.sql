-- Tables of the program, in the Oracle dialect (the stand-in database runs them with
-- sql.syntax_ora=true). A statement ends with ';' at the end of a line, or with a '/' line.

-- The application and its sessions
create table adm_app (app_id number(10) primary key, name varchar2(100) not null);
create sequence seq_adm_session;
create table adm_session (session_id number(18) primary key, app_id number(10), user_id number(10),
  user_name varchar2(100), ip_address varchar2(100), created timestamp default current_timestamp not null,
  destroyed timestamp, error_cd varchar2(4000));
-- The audit log of the processes (DefaultLogger): a header per process run, its parameters and
-- the rows each change touched
create sequence seq_adm_log;
create table adm_log_header (log_id number(18) primary key, session_id number(18), app_id number(10), module_name varchar2(200),
  action_name varchar2(100), host_name varchar2(200), log_type varchar2(50), ref_id varchar2(200), created timestamp default current_timestamp);
create table adm_log_parameter (log_id number(18) not null, param_name varchar2(200), param_value varchar2(4000));
create sequence seq_adm_log_change;
create table adm_log_change (change_id number(18) primary key, log_id number(18) not null, change_type varchar2(1), table_name varchar2(100),
  condition_text varchar2(4000), before_data clob, after_data clob, error_cd varchar2(4000));

-- Users and groups (scheduled task recipients, notification recipients)
create table adm_user (user_id number(10) primary key, user_name varchar2(100) not null, email varchar2(200),
  mobile varchar2(50), group_id number(10));
create table adm_group (group_id number(10) primary key, parent_group number(10), group_name varchar2(100) not null,
  description varchar2(500), status number(1) default 1 not null);
create table adm_group_user (group_id number(10), user_id number(10), primary key (group_id, user_id));

-- Database-scheduled tasks of the thread manager
create table schedule (schedule_id number(10) primary key, data varchar2(200) not null);
create table scheduled_task (task_id number(18) primary key, schedule_id number(10) not null,
  status number(1) default 1 not null, url varchar2(2000) not null, local number(1) default 0 not null,
  user_id number(10), notify_subject varchar2(500), notify_header clob, notify_footer clob,
  notify_group varchar2(1000), notify_user varchar2(1000), notify_email varchar2(2000),
  last_exe_start timestamp, last_exe_finish timestamp, last_exe_status number(2), last_exe_result varchar2(1024));

-- Mails waiting to be sent by MailSender (queued by the event notifiers and the mail
-- notificator), and queued SMS
create sequence seq_mail_out_queue;
create table mail_out_queue (message_id number(18) primary key, message_time date default sysdate, sender varchar2(200),
  recipient varchar2(4000), cc varchar2(4000), subject varchar2(1000), content_type varchar2(100), content clob,
  message clob, expected_time date default sysdate, try_count number(5) default 0, reference_id varchar2(100),
  last_try_time date, sent_time date);
-- The mail notificator writes the body as MESSAGE, MailSender reads CONTENT
create trigger mail_out_queue_message before insert on mail_out_queue referencing new row as queued for each row
  set queued.content = nvl(queued.content, queued.message);
create sequence seq_sms_out_queue;
create table sms_out_queue (message_id number(18) primary key, message_time date default sysdate, sender varchar2(50),
  recipient varchar2(1000), cc varchar2(1000), content varchar2(2000));

-- Access rules (AdmHelper): data types and classes, modules and their rights, IP lists, schedules
create table adm_data_type (data_type_id number(10) primary key, name varchar2(100) not null unique, description varchar2(500), sql_command varchar2(4000));
create table adm_data_type_right (data_type_id number(10), right_code varchar2(10), access_type number(1) not null, primary key (data_type_id, right_code));
create table adm_data_class (data_class_id number(10) primary key, data_type_id number(10) not null, name varchar2(100) not null, description varchar2(500), unique (data_type_id, name));
create table adm_data_class_detail (data_class_id number(10), "VALUE" varchar2(200), primary key (data_class_id, "VALUE"));
create table adm_group_data_class (group_id number(10), data_class_id number(10), right_code varchar2(10), access_type number(1) not null, primary key (group_id, data_class_id, right_code));
create table adm_user_data_class (user_id number(10), data_class_id number(10), right_code varchar2(10), access_type number(1) not null, primary key (user_id, data_class_id, right_code));
create table adm_module (module_id number(10) primary key, app_id number(10) not null, parent_id number(10), module_type varchar2(50),
  module_name varchar2(200) not null, description varchar2(500), include_menu number(1) default 0 not null, unique (app_id, module_name));
create table adm_module_right (module_id number(10), right_code varchar2(10), access_type number(1) not null, primary key (module_id, right_code));
create table adm_group_module (group_id number(10), module_id number(10), right_code varchar2(10), access_type number(1) not null, primary key (group_id, module_id, right_code));
create table adm_user_module (user_id number(10), module_id number(10), right_code varchar2(10), access_type number(1) not null, primary key (user_id, module_id, right_code));
create table adm_ip (ip_id number(10) primary key, name varchar2(100), description varchar2(500), grant_type number(1) not null);
create table adm_ip_detail (ip_id number(10) not null, ip_address varchar2(200) not null);
create table adm_ip_group (group_id number(10), ip_id number(10), grant_type number(1) not null, primary key (group_id, ip_id));
create table adm_ip_user (user_id number(10), ip_id number(10), grant_type number(1) not null, primary key (user_id, ip_id));
create table adm_schedule (schedule_id number(10) primary key, schedule_name varchar2(100) not null);
create table adm_schedule_detail (schedule_id number(10) not null, day_id number(1) not null, start_time varchar2(8), end_time varchar2(8));
create table adm_group_schedule (group_id number(10), schedule_id number(10), primary key (group_id, schedule_id));
create table adm_user_schedule (user_id number(10), schedule_id number(10), primary key (user_id, schedule_id));

-- Layout (UIHelper): menus, languages, skins, layouts, content modules, CMS pages and their
-- entries, and the policies that wrap action pages in a page
create table ly_menu (id number(10) primary key, parent_id number(10), menu_type varchar2(20), code varchar2(100) not null,
  name varchar2(200), content varchar2(4000), access_type number(1));
create table ly_group_menu (menu_id number(10), group_id number(10), access_type number(1) not null, primary key (menu_id, group_id));
create table ly_language (id number(10) primary key, code varchar2(20) not null unique, name varchar2(100),
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_skin (id number(10) primary key, code varchar2(50) not null unique, name varchar2(100), uri varchar2(500),
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_position (id number(10) primary key, code varchar2(50) not null unique,
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_layout (id number(10) primary key, code varchar2(50) not null unique, name varchar2(100), uri varchar2(500) not null,
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_module_type (id number(10) primary key, code varchar2(50) not null unique, name varchar2(100),
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_module (id number(10) primary key, code varchar2(100) not null unique, module_type_id number(10), content clob,
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_page (id number(10) primary key, code varchar2(100) not null unique, title varchar2(500), domain varchar2(200), uri varchar2(500),
  meta_keyword varchar2(1000), meta_description varchar2(1000), meta_author varchar2(200), meta_copyright varchar2(200),
  status number(1) default 1 not null, layout_id number(10) not null,
  created timestamp, creator varchar2(100), modified timestamp, modifier varchar2(100));
create table ly_user_applied_page (ly_page_id number(10), user_id number(10), ly_applied_page_id number(10) not null, primary key (ly_page_id, user_id));
create table ly_group_applied_page (ly_page_id number(10), group_id number(10), ly_applied_page_id number(10) not null, primary key (ly_page_id, group_id));
create table ly_page_entry (id number(10) primary key, page_id number(10) not null, position_id number(10) not null, module_id number(10) not null,
  title varchar2(500), show_title number(1) default 0, attribute varchar2(1000), parameter varchar2(4000));
create table ly_page_wrap_policy (id number(10) primary key, page_id number(10) not null, url_regex varchar2(1000) not null);

-- The example screens' data: orders and their lines
create table orders (order_id number(10) primary key, customer varchar2(100) not null, region varchar2(20) not null,
  ordered date not null, status varchar2(10) default 'OPEN' not null, note varchar2(500),
  created_by varchar2(100), created date, modified_by varchar2(100), modified date);
create table order_line (line_id number(10) primary key, order_id number(10) not null references orders(order_id),
  product varchar2(50) not null, quantity number(10) not null, amount number(12,2) not null);
create sequence seq_orders start with 100;
create sequence seq_order_line start with 1000;
