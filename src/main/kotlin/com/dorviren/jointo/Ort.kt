package com.dorviren.jointo

import ai.onnxruntime.OrtEnvironment

/**
 * Jointo'nun ortak ONNX Runtime ortamı; ilk kullanımda telemetri kapatılır.
 */
object Ort {
    val env: OrtEnvironment by lazy {
        OrtEnvironment.getEnvironment().also {
            // A telemetry failure is only logged, so the environment is still returned.
            runCatching { it.setTelemetry(false) }
                .onFailure { e -> System.err.println("Jointo: ORT telemetrisi kapatılamadı: $e") }
        }
    }
}
