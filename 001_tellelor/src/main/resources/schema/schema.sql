-- Tables of the program, in the Oracle dialect (the stand-in database runs them with
-- sql.syntax_ora=true). A statement ends with ';' at the end of a line, or with a '/' line.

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
create sequence seq_sms_out_queue;
create table sms_out_queue (message_id number(18) primary key, message_time date default sysdate, sender varchar2(50),
  recipient varchar2(1000), cc varchar2(1000), content varchar2(2000));
