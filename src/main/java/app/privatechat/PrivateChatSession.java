package app.privatechat;

/**
 * Type of PrivateChatController.session; no code reads or writes that field, so it has no members.
 */
public class PrivateChatSession {
}
