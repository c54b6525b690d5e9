/*
 * Builds the menu around a FruitMachineCanvas, passing two true flags and three zeros.
 */
import com.jalderia.nokiacolor.BSMenu;

public class FruitMachine extends BSMenu
{
    public FruitMachine(){
        super(new FruitMachineCanvas(),
            true,
            true,
            new int[]{0, 0, 0});
    }
}
