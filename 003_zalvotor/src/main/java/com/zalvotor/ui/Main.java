package com.zalvotor.ui;

import javafx.application.Application;

public class Main {

    public static void main(String[] args) {
        // The JavaFX runtime builds ZalvotorApp and calls its start method.
        Application.launch(ZalvotorApp.class);
    }
}
