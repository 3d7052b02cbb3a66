// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.input;

/** Platform text input (on-screen keyboard, IME); nothing to switch here. */
public class TextInputManager {
    public void onTextInputFocusChange(Object owner, boolean focused) {
    }
}
