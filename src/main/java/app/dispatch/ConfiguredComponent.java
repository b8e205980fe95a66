/*
 * Stores the two numbers, the registry, the timeout policy and the options as given, in public
 * final fields, and does nothing else with them. The test below expects kind 2 of
 * Dispatcher.createComponents to build one with 1, 1, the default registry, a zero-millisecond
 * timeout and default options.
 */
package app.dispatch;

import a1.SecretKeyOptions;
import a1.TimeoutPolicy;

import app.scoring.Component;

import n3.ProtoRegistry;

/**
 * A component that keeps the configuration it is created with. The two numbers are passed
 * through as given.
 */
public final class ConfiguredComponent implements Component {
    public final int first;
    public final int second;
    public final ProtoRegistry registry;
    public final TimeoutPolicy timeoutPolicy;
    public final SecretKeyOptions options;

    public ConfiguredComponent(int first, int second, ProtoRegistry registry, TimeoutPolicy timeoutPolicy, SecretKeyOptions options) {
        this.first = first;
        this.second = second;
        this.registry = registry;
        this.timeoutPolicy = timeoutPolicy;
        this.options = options;
    }
}
