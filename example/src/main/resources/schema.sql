create table users (id bigint primary key, name varchar(50));
create sequence users_seq;
