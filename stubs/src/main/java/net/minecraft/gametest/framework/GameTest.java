// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** timeoutTicks */
    int m_177042_() default 100;

    /** template */
    String m_177046_() default "";
}
