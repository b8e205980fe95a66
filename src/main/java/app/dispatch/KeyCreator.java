package app.dispatch;

import app.scoring.Component;

/**
 * The component for kind 0 of Dispatcher.createComponents.
 */
public final class KeyCreator implements Component {
}
