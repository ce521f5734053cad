package net.dravafen.papertrell.sociallayer;

/**
 * The bookshelf app's sign-in choices (CustomBookShelfUtils.showLoginScreen): the same screen as
 * MBRegisterHome, which passes the caller's "BundleExtra" (the screen to open on success) on to
 * the register screen. BookDetailActivity knows it by this class name.
 */
public class LoginLandingPage extends MBRegisterHome {
}
