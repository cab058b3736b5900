// Stand-in for PyTorch Mobile's LiteModuleLoader: reads the model file into the stand-in Module.
package org.pytorch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LiteModuleLoader {

    public static Module load(String modelPath) {
        try {
            return new Module(Files.readAllBytes(Paths.get(modelPath)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load the model " + modelPath, e);
        }
    }
}
