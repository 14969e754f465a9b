package app.install;

import db.b_2;

public enum SubmitResult {
    CLOSED,
    DUPLICATE,
    ACCEPTED;

    static {
        b_2.a(new SubmitResult[0]);
    }
}
