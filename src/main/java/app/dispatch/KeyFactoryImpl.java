package app.dispatch;

import app.scoring.Component;

/**
 * The component for kind 1 of Dispatcher.createComponents.
 */
public final class KeyFactoryImpl implements Component {
}
