// Stand-in for the Google Tag Manager v3 SDK (legacy Google Analytics Services jar), which no
// package registry serves. It holds only the members this app calls and sends nothing.
package com.google.tagmanager;

/**
 * Hands the notifier an empty container at once, as the SDK does with its default container
 * when no saved or remote one can be had.
 */
public class ContainerOpener {

	public enum OpenType {
		PREFER_NON_DEFAULT
	}

	public interface Notifier {
		void containerAvailable(Container container);
	}

	public static void openContainer(TagManager tagManager, String containerId, OpenType openType, Long timeoutInMillis,
			Notifier notifier) {
		notifier.containerAvailable(new Container());
	}
}
