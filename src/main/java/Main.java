/*
 * JavaFX entry point: main launches the application, and start shows the computations list on the
 * primary stage, showing any startup exception in a dialog.
 */
import EvdeMex.Menus.ComputationsList;
import EvdeMex.Menus.Dialogs;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {

    public static void main(String[] args){
        launch(args);
    }

    @Override public void start(Stage stage){
        try{ new ComputationsList(stage).show(); }
        catch(Exception e){ Dialogs.showException(e); }
    }

}
