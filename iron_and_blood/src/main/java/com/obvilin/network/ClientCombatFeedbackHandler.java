/*
 * Routes a combat feedback packet on the client to the camera shake call that matches its type,
 * and drops packets with no positive intensity.
 */
package com.obvilin.network;

import com.obvilin.client.ClientCameraShake;

final class ClientCombatFeedbackHandler {

    private ClientCombatFeedbackHandler() {
    }

    static void handle(CombatFeedbackPacket packet) {
        // Packets with an intensity of zero or below trigger no shake at all.
        if (packet.intensity() <= 0.0F) {
            return;
        }

        switch (packet.type()) {
            case ATTACK -> ClientCameraShake.triggerAttack(
                    packet.intensity(),
                    packet.durationScale(),
                    packet.strengthScale(),
                    packet.tempo()
            );
            case RECEIVED -> ClientCameraShake.triggerReceived(
                    packet.intensity(),
                    packet.durationScale(),
                    packet.strengthScale(),
                    packet.tempo()
            );
            // The GUARD shake takes only intensity and tempo, so the duration and strength scales
            // are ignored for this type.
            case GUARD -> ClientCameraShake.triggerGuard(packet.intensity(), packet.tempo());
        }
    }
}
