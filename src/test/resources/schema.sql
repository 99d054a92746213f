create table if not exists t_user (id bigint primary key, name varchar(50), created timestamp default timestamp '2020-01-02 03:04:05');
create sequence if not exists user_seq start with 1;
create table if not exists t_account (id bigint primary key, name varchar(50), uda_reserve varchar(64));
