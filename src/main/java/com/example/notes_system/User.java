package com.example.notes_system;

/**
 * The profile record stored under users/<uid>. The field names are the keys that
 * SignedInActivity's "users" listener reads back.
 */
public class User {
    public String name, userid, url, college_name, email, semester, branch_name, user_type;

    public User(String name, String userid, String url, String college_name, String email,
                String semester, String branch_name, String user_type) {
        this.name = name;
        this.userid = userid;
        this.url = url;
        this.college_name = college_name;
        this.email = email;
        this.semester = semester;
        this.branch_name = branch_name;
        this.user_type = user_type;
    }
}
