package unnamed;

import java.util.Random;

/**
 * class DiceBoard
 * Представляет собой игровое поле
 */
public final class DiceBoard
{
  /**
   * Текущее смещение фишки по оси Ox
   */
  public static int posX, 
                    
/**
 * Текущее смещение фишки по оси Oy
 */    
                    posY, 
                   
/**
 * текущий кубик, который летит по полю
 */    
                    lastDie,
                   
/**
 * следующий кубик
 */    
                    nextDie,
                    
/**
 * сколько кубиков находится на поле
 */    
                    diceLeft, 
                    
/**
 * текущий элемент массива стрелок
 * по которому определяется направление фишки
 */    
                    stepIndex,
                    
/**
 * игровое поле
 */
                    cells[];
  
  // текущие координаты фишки         
  private static int scaledX, scaledY, cellCol,  cellRow, 
                     // маска для кубиков
                     faceMask,
                     // направление обхода поля при поиске
                     direction;
  
  // генератор случайных чисел
  private static Random rng;
  // максимальное смещение фишки по оси Ox (с коррекцией на краю поля)
  private static int maxX = 61;
  // массивы стрелок
  public  static final int xStepTable[] = {-994, -984, -970, -951, -927, -898, -866, -829, -788, -743,
                                           -694, -642, -587, -529, -469, -406, -342, -275, -207, -139,
                                            -69,    0,   69,  139,  207,  275,  342,  406,  469,  529,
                                            587,  642,  694,  743,  788,  829,  866,  898,  927,  951,
                                            970,  984,  994},
                  yStepTable[] = {-104,  -173,  -241, -309, -374, -438, -499, -559, -615, -669, -719,
                                  -766,  -809,  -848,  -882,  -913,  -939,  -961,  -978,  -990,  -997,
                                  -1000,  -997,  -990,  -978,  -961,  -939, -913,  -882,  -848,  -809,
                                  -766,  -719,  -669,  -615, -559,  -499, -438,  -374,  -309, -241,  -173, -104};
  // координаты отрезков, обозначающих стрелки поля
  public static final int leftXs[] = new int[43], rightXs[] = new int[43], upYs[] = new int[43], downYs[] = new int[43]; 
  /**
   * последняя строка игрового поля, в которой есть кубики
   */
  public static int lowestFilledRow = -1;
  
  /**
   * Конструктор
   */
  public DiceBoard()
  {
    // вычисляем координаты концов отрезков
    for (int c = 0; c < 43; c++)
    {
      // The +5 and -5 cancel. Index 42 - c mirrors x, and downYs negates y, so the short end
      // points the opposite way. For c = 21 the step is (0, -1000): the far end is 24 above the
      // origin and the near end 11 below.
      leftXs[c] = GameScreen.originX + 5 + 24*xStepTable[c]/1000 - 5;
      rightXs[c] = GameScreen.originX + 5 + 11*xStepTable[21 - c + 21]/1000 - 5;
      upYs[c] = GameScreen.originY + 5 + 24*yStepTable[c]/1000 - 5;
      downYs[c] = GameScreen.originY + 5 - 11*yStepTable[21 - c + 21]/1000 - 5;
    }
  }
      
  /**
   * Вернуть случайное значение кубика от 1 до 6 из тех, что отмечены в маске
   * @return значение кубика
   */
  private static final int rollDie()
  {
    int result;

    findStart();

    // A mask of 0x20 or 0x40 means only face 6 or only face 7 was seen; it is replaced by face 1.
    if (faceMask == 0x20 || faceMask == 0x40)
    {
      faceMask = 0x01;
    }
    // The loop ends only when a face whose bit is set comes up, so the mask needs at least one of
    // its low six bits.
    do
    {
      // The unsigned shift makes the value non-negative, so % 6 gives 0..5 and the face 1..6.
      result = (rng.nextInt() >>> 1) % 6 + 1;
    }
    while ((faceMask & (0x01 << (result - 1))) == 0);

    return result;
  }
  
  /**
   * Обновляет маски для соседних элементов всего поля  
   */
  private static final void updateFlags()
  {
    // Cell layout: face in bits 0-3, mark 0x10, held flag 0x40, same-face links 0x0100 to 0x2000
    // and occupancy links 0x010000 to 0x200000. There is one bit per direction, in the order
    // up-left, up-right, right, down-right, down-left, left. This method only sets bits; clearCell
    // and countConnected remove them.
    int tmp;
    int pos;
    // последняя строка, в которой есть кубики
    int lastFilledRow = -1;
    
    // идем по всем строкам поля, начиная с верхней
    for (int c = 0; c < 10; c++)
    {
      pos = 0;
      // короткая строка сдвинута на полклетки
      if ((cells[5 + c*6] == -1))
      {
        // Neighbour offsets in a short row: down-right index + 7, down-left + 6, up-right - 5,
        // up-left - 6. In a long row they are + 6, + 5, - 6 and - 7.
        pos = 1;
      } else
      {
        pos = 0;
      }
      for (int r = 0; r < 6; r++)
      {
        int index = r + c*6; // текущий номер клетки
        // A blocked cell holds -1, whose low four bits read 15, so tests on "& 0x0f" treat it as a
        // filled neighbour while tests on "cells[i] > 0" skip it. Faces never exceed 7, so a
        // blocked cell never sets a same-face link.
        int face = (cells[index] & 0x0f);
        // в клетке есть кубик
        if ((cells[index] > 0) && (face > 0))
        {
          lastFilledRow = c;
          // первая клетка строки
          if (r == 0) 
          {
            
            // проверяем соседа справа
            if ((tmp = (cells[index + 1] & 0x0f)) > 0)        
            {
              cells[index] |= 0x040000;
            }
            if (tmp == face)        
            {
              cells[index] |= 0x000400;
            }

            // проверяем соседей в следующей строке
            if (c != 9)
            {
              if ((tmp = (cells[index + 6 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x080000;
              }
              if (tmp == face)        
              {
                cells[index] |= 0x000800;
              }
              
              if (pos > 0)
              {
                if ((tmp = (cells[index + 6] & 0x0f)) > 0)        
                {
                  cells[index] |= 0x100000;
                }
                if (tmp == face)        
                {
                  cells[index] |= 0x001000;
                }
              }
            }
            // проверяем соседей в предыдущей строке
            if (c > 0)
            {
              if ((tmp = (cells[index - 6 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x020000;
              }
              if (tmp == face)        
              {
                cells[index] |= 0x000200;
              }
              if (pos > 0)
              {              
                if ((tmp = (cells[index - 6] & 0x0f)) > 0)        
                {
                  cells[index] |= 0x010000;
                }
                if (tmp == face)        
                {
                  cells[index] |= 0x000100;
                }
              }
            }
          } else
          // последняя клетка строки
          if (((pos > 0) && (r == 4)) ||
              ((pos == 0) && (r == 5)))
          {

            // проверяем соседа слева
            if ((tmp = (cells[index - 1] & 0x0f)) > 0)        
            {
              cells[index] |= 0x200000;
            }
            if (tmp == face)        
            {
              cells[index] |= 0x002000;
            }

            // проверяем соседей в следующей строке
            if (c != 9)
            {
              if ((tmp = (cells[index + 5 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x100000;
              }
              if (tmp == face)        
              {
                cells[index] |= 0x001000;
              }
              
              if (pos > 0)
              {
                if ((tmp = (cells[index + 6 + pos] & 0x0f)) > 0)        
                {
                  cells[index] |= 0x080000;
                }
                if (tmp == face)        
                {
                  cells[index] |= 0x000800;
                }
              }
            }
            
            // проверяем соседей в предыдущей строке
            if (c > 0)
            {
              if ((tmp = (cells[index - 7 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x010000;
              }
              if (tmp == face)        
              {
                cells[index] |= 0x000100;
              }
              if (pos > 0)
              {
                if ((tmp = (cells[index - 6 + pos] & 0x0f)) > 0)        
                {
                  cells[index] |= 0x020000;
                }
                if (tmp == face)        
                {
                  cells[index] |= 0x000200;
                }
              }  
            }
          } else
          {
            // клетка в середине строки

            // проверяем маску для соседа справа
            if ((tmp = (cells[index + 1] & 0x0f)) > 0)        
            {
              cells[index] |= 0x040000;
            }
            if (tmp == face)        
            {
              cells[index] |= 0x000400;
            }
              
            // проверяем маску для соседа слева
            if ((tmp = (cells[index - 1] & 0x0f)) > 0)        
            {
              cells[index] |= 0x200000;
            }
            if (tmp == face)        
            {
              cells[index] |= 0x002000;
            }
            
            // проверяем соседей по диагонали в следующей строке
            if (c != 9)
            {
              if ((tmp = (cells[index + 6 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x080000;
              }
              if (tmp == face)        
              {
                cells[index] |= 0x000800;
              }
              
              if ((tmp = (cells[index + 5 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x100000;
              }

              if (tmp == face)        
              {
                cells[index] |= 0x001000;
              }
            }
            
            // проверяем соседей по диагонали в предыдущей строке
            if (c > 0)
            {
              if ((tmp = (cells[index - 6 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x020000;
              }
              if (tmp == face)        
              {
                cells[index] |= 0x000200;
              }

              if ((tmp = (cells[index - 7 + pos] & 0x0f)) > 0)        
              {
                cells[index] |= 0x010000;
              }

              if (tmp == face)        
              {
                cells[index] |= 0x000100;
              }
            }
          }
        }
      } 
    }
    
    // запоминаем последнюю строку с кубиками
    if (lastFilledRow != -1)
    {
      // With no dice on the board, lowestFilledRow keeps its previous value.
      lowestFilledRow = lastFilledRow;
    }
  }
  
  
  /**
   * Начать новую игру
   */
  public static final void newGame()
  {
    faceMask = 0;
    direction = 0;
    rng = new Random();
    // rng and cells are created only here, so this must run before any other static method.
    cells = new int[60];
    diceLeft = 0;
    // Blocked cells sit at 11, 23, 35, 47 and 59, the last column of rows 1, 3, 5, 7 and 9, which
    // makes those rows short.
    int border = 11;
    for (int c = 0; c < 60; c++)
    {
      // первые 18 ячеек заполняем случайными кубиками от 1 до 3
      if (c < 18)
      {
        cells[c] = (rng.nextInt() >>> 1) % 3 + 1;
        diceLeft++;
      } else 
      {
        cells[c] = 0x00;
      }
      // каждый 12-й это заблокированная ячейка
      if (c == border)
      {
        if (cells[c] != 0)
        {
          // Cell 11 is among the first 18, so a game starts with 17 dice.
          diceLeft--;
        }
        cells[c] = -1;
        border += 12;
      }
    }
    updateFlags();
    nextDie = rollDie();
  }
  
  /**
   * Начать новый ход
   */
  public static final void startTurn()
  {
    // стартовые координаты фишки
    posX = GameScreen.originX;      
    posY = GameScreen.originY;
    // масштабируем с коэффициентом 1000,    
    // что позволяет считать дробные смещения     
    // в целых числах
    scaledX = posX*1000;      
    scaledY = posY*1000;
    // The previewed die becomes the current one before a new preview is rolled.
    lastDie = nextDie;
    // следующий кубик
    nextDie = rollDie();
  }

  /**
   * Сделать движение на steps шагов
   * @param steps
   * @return 0 - кубик прилип, 1 - направление изменилось, 2 - движемся дальше
   */
  public static final int moveBy(int steps) 
  {
    // есть 3 вероятных варианта:
    // 0 - уперлись в препятствие
    // 1 - нужно изменить направление
    // 2 - двигаемся дальше
    int res = 2, stepX, stepY, tmp, tmp2, tmp3, col, row, offset;
      // текущая стрелка
      stepX = xStepTable[stepIndex];
      // Index 21 is the straight-up step (0, -1000). Indices above 21 have positive x and move
      // right; those below move left.
      stepY = yStepTable[stepIndex];
        
      // делаем шаг
      scaledX += steps*stepX;
      scaledY += steps*stepY;
      
      posX = scaledX/1000;
      posY = scaledY/1000;
      
      // вычислим, на каком ряде мы находимся    
      cellRow = posY/11;

      // если строка короткая, учитываем сдвиг на полклетки   
      if (cells[5 + 6*cellRow] == -1)    
      {
        offset = 1;
        // Short rows start 5 pixels further right. posX 14 is column (14 - 5) / 11 = 0 in a short
        // row but 14 / 11 = 1 in a long one.
        cellCol = (posX - 5)/11;
      } else
      {
        offset = 0;
        cellCol = posX/11;
      }
      
      tmp = cellCol + cellRow*6;      
      // если уперлись в препятствие
      if (((stepIndex != 21) &&
           ((((cellCol > 0) && (cellCol < 5 - offset)) && (cells[tmp - 1] > 0) && (cells[tmp + 1] > 0)) ||
            ((offset == 0) && (cellCol == 0) && (cells[tmp + 1] > 0)) ||
            ((offset == 0) && (cellCol == 5) && (cells[tmp - 1] > 0)))))
      {
        // то прилипаем к клетке, на которой мы оказались
        cells[tmp] = lastDie;
        updateFlags();
        // увеличиваем число кубиков на поле
        diceLeft++;
        // завершаем процесс               
        return 0;                         
      } else if (posX + 1 > maxX + 1 ||
                 posX - 1 < 7) // проверяем выход за границу поля
      {
        if (posX + 1 > maxX + 1)
        {
          posX = maxX + 1;
        }
        if (posX - 1 < 7)
        {      
          posX = 7+1;
        }
        // Mirroring the index negates the x step and keeps the y step: index 10 (-694, -719)
        // becomes 32 (694, -719).
        stepIndex = 42 - stepIndex;
        stepX = xStepTable[stepIndex];
        stepY = yStepTable[stepIndex];
        res = 1;
      }
        
      if (posY < 11)
      {
        // достигли верхнего края поля,
        // поэтому задаем координату вручную      
        posY = 5;      

        // и завершаем процесс     
        cellRow = posY/11;
        if (cells[5 + 6*cellRow] == -1)
        {
          cellCol = (posX - 5)/11;
        } else
        {
          cellCol = posX/11;
        }            
        tmp = cellCol + 6*cellRow;
        // The blocked end of a short row takes no die: it goes to the left neighbour, or, if that
        // is taken, to the cell below.
        if (cells[tmp] == -1)
        {
          if (cells[tmp - 1] > 0) { cellRow++; tmp += 6; } else { cellCol--; tmp--; }
        }
        cells[tmp] = lastDie;
        updateFlags();
        // увеличиваем число кубиков на поле         
        diceLeft++;
        return 0;      
      }

      // проверим, нет ли места для приклеивания
      // на соседней клетке после перехода
      // начальное значение
      tmp3 = cellCol + 6*cellRow;
      // клетка, в которую попадем следующим шагом
      row = (scaledY + steps*stepY)/1000/11;
      if (cells[5 + 6*row] == -1)
      {
        col = ((scaledX + steps*stepX)/1000 - 5)/11;
      } else
      {
        col = ((scaledX + steps*stepX)/1000 - 0)/11;        
      }

      tmp = col + 6*row;
      // If the next step would enter an occupied cell, the die stays in the current one. In a
      // blocked cell it goes to the left neighbour instead, or, if that is taken, to the cell
      // below.
      if (cells[tmp] > 0)
      {
        // если текущая клетка заблокирована
        if (cells[tmp3] == -1)
        {
          // если слева занято
          if (cells[tmp3 - 1] > 0)
          {
            // cellRow and cellCol follow the die to the cell actually filled, so removeGroup
            // starts from it.
            cellRow++;
            // тогда кладем кубик в следующую строку
            cells[tmp3 + 6] = lastDie;
          } else
          {
            cellCol--;
            // тогда добавим кубик влево
            cells[tmp3 - 1] = lastDie;
          }
        } else
        {
          cells[tmp3] = lastDie;
        }
        updateFlags();
        diceLeft++;
        return 0;
      }
      
      // tmp - 1 and tmp + 1 are read below, so tmp is limited to 1..58.
      if (tmp > 0 && tmp < 59)
      {
        // у краев строки дальше не проверяем
        if (((tmp3 + 1) % 6 == 0) ||
            (tmp3 % 6 == 0))
        {
          return res;
        }
        
        if ((stepIndex == 21) && 
        ((cells[tmp - 1] > 0) ||
        (cells[tmp] > 0)))  
        {
          // The cell ahead is matched against the current cell's up-right neighbour for straight
          // or rightward moves and its up-left neighbour for leftward ones, with the short-row
          // offset applied.
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6 + 1)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6)))
          {
            // то прилипаем к клетке, где мы находимся
            cells[tmp3] = lastDie;
            updateFlags();
            diceLeft++;
            return 0;
          }              
        } else if ((stepIndex > 21) && 
                    (cells[tmp] > 0))
        {
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6 + 1)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6)))
          {
            cells[tmp3] = lastDie;
            updateFlags();
            diceLeft++;
            return 0;
          }                
        } else if ((stepIndex > 21) && 
                    (cells[tmp - 1] > 0) &&
                    (cells[tmp3 + 1] > 0))
        {
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6 + 1)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6)))
          {
            cells[tmp3] = lastDie;
            updateFlags();
            diceLeft++;
            return 0;
          }                
        } else if ((stepIndex > 21) && 
                    (cells[tmp - 1] > 0) &&
                    (cells[tmp + 1] > 0))
        {
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6 + 1)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6)))
          {
            cells[tmp] = lastDie;
            cellRow = row;
            cellCol = col;
            updateFlags();
            diceLeft++;
            return 0;
          }
        } else if ((stepIndex < 21) && 
                    (cells[tmp] > 0))
        {
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6 - 1)))
          {
            cells[tmp3] = lastDie;
            updateFlags();
            diceLeft++;
            return 0;
          }                
        } else if ((stepIndex < 21) && 
            (cells[tmp + 1] > 0) &&
            (cells[tmp3 - 1] > 0))
        {
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6 - 1)))
          {
            cells[tmp3] = lastDie;
            updateFlags();
            diceLeft++;
            return 0;
          }                    
        } else if ((stepIndex < 21) && 
         (cells[tmp + 1] > 0) &&
         (cells[tmp - 1] > 0))
        {
          if (((cells[5 + 6*cellRow] == -1) && (tmp == tmp3 - 6)) ||
             ((cells[5 + 6*cellRow] != -1) && (tmp == tmp3 - 6 - 1)))
          {
            cells[tmp] = lastDie;
            cellRow = row;
            cellCol = col;
            updateFlags();
            diceLeft++;
            return 0;
          }                    
        } 
      }

      // проверка на столкновение влево или вправо
      if ((cellCol > 0) && 
          (cellCol < 5 - offset)
           )
      {

        // делаем шаг вправо
        if (stepIndex > 21)
        {
          if (cells[5 + 6*cellRow] == -1)
          {
            tmp2 = (posX - 5);
          } else
          {
            tmp2 = (posX - 0);             
          }
          tmp2 = tmp2%11;

          // tmp2 is the offset inside the cell, 0..10. For example, posX 41 in a long row gives 41
          // % 11 = 8, the right edge of column 3.
          if ((tmp2 >= 8) && (tmp2 <= 10) &&
              (cells[tmp3 + 1] > 0))
          {
            // то прилипаем к клетке, на которой мы оказались
            cells[tmp3] = lastDie;
            updateFlags();
            // увеличиваем число кубиков на поле
            diceLeft++;
            // завершаем процесс               
            return 0;                    
          }              
        // делаем шаг влево
        } else if (stepIndex < 21)
        { 
          if (cells[5 + 6*cellRow] == -1)
          {
            tmp2 = (posX - 5);
          } else
          {
            tmp2 = (posX - 0);             
          }
          tmp2 = tmp2%11;
                
          if ((tmp2 >= 0) && (tmp2 <= 2) &&
              (cells[tmp3 - 1] > 0))
          {
            // то прилипаем к клетке, на которой мы оказались
            cells[tmp3] = lastDie;
            updateFlags();
            // увеличиваем число кубиков на поле
            diceLeft++;
            // завершаем процесс               
            return 0;                    
          }
        }
      }      
      
    return res;  
  }
          
  /**
   * Сдвигает поле на строку вниз и добавляет новую верхнюю строку
   * @param level
   */
  public static final void reshuffle(int level)
  {
    // Locks the same object as removeGroup and clearMarked, so these board rewrites do not run at
    // the same time.
    synchronized (rng)
    {
      int previous = 0, tmp2;
      int[] tmp = new int[60];
      
      // сохраняем свойства поля
      for (int i = 0; i < 60; i++)
      {
        // The copy is needed because rows are shifted within the same array.
        tmp[i] = cells[i];
      }
      
      // Level 0 gives faces 1..3, level 5 gives 1..5, and level 8 and above give 1..7.
      int best = level/2 + 3;
      if (best > 7) { best = 7; };

      // создаем верхнюю строку
      for (int i = 0; i < 6; i++)
      {
        // previous starts at 0, so the first die is unconstrained; each later one differs from its
        // left neighbour.
        do { tmp2 = (rng.nextInt() >>> 1) % best + 1; } while (tmp2 == previous);
        // не ставим 7 рядом с такой же семеркой в прежней верхней строке
        if ((tmp2 == 7) && ((tmp[i] & 0x0f) == tmp2))
        {
          // The reroll draws 1..6, so it is never 7.
          tmp2 = (rng.nextInt() >>> 1) % 6 + 1;
        }
        if ((tmp2 == 7) && (tmp[5] == -1) && (i > 0))
        {
          if ((tmp[i - 1] & 0x0f) == tmp2)
          {
            tmp2 = (rng.nextInt() >>> 1) % 6 + 1;
          }
        }
        if ((tmp2 == 7) && (tmp[5] != -1))
        {
          if ((tmp[i + 1] & 0x0f) == tmp2)
          {
            tmp2 = (rng.nextInt() >>> 1) % 6 + 1;
          }
        }
        previous = tmp2;
        cells[i] = tmp2;
        diceLeft++;
      }

      // переносим остальное поле
      for (int c = 1, c2 = 0; c < 10; c++, c2++)
      {
        for (int r = 0; r < 6; r ++)
        {
          // Old row 9 is not copied and drops off the board.
          cells[r + c*6] = tmp[r + c2*6];
        }
      }
      
      // короткие и длинные строки чередуются
      if (cells[11] != -1)
      {
        // When shifted row 1 is long, row 0 becomes short. The die already counted at cells[5] is
        // overwritten, hence the decrement.
        cells[5] = -1;
        diceLeft--;
      }
      updateFlags();    
    }
  }

  /**
   * Убирает группу одинаковых элементов на текущей ячейке
   * @return количество убранных элементов, 0 если группа меньше трех
   */
  public static final int removeGroup()
  {
    int count = 0;
    // countConnected sets marks and clears link bits even for a group of one or two. This snapshot
    // restores both when fewer than three are found.
    int[] tmp = new int[60];
    
    synchronized (rng)
    {      
      // сохраняем игровое поле
      for (int i = 0; i < 60; i++)
      {
        tmp[i] = cells[i];
      }

      // cellCol and cellRow are the cell where moveBy last placed the die.
      count = countConnected(cellCol + 6*cellRow);
      if (count >= 3)
      {
        diceLeft -= count;
      } else
      {
        // восстанавливаем поле
        for (int i = 0; i < 60; i++)
        {
          cells[i] = tmp[i];          
        }        
        count = 0;
      }
    }
    
    return count;
  }
  
  /**
   * Помечает все элементы, которые не держатся за верхний край поля
   * @return количество помеченных элементов
   */
  public static final int clearMarked()
  {
    int count = 0;
    int index;
    
    synchronized (rng)
    {
      // помечаем все, что не находится в залоченном состоянии    
      for (int i = 0; i < 60; i++)
      {
        if ((cells[i] > 0) && ((cells[i] & 0x40) != 0x40) &&
             !isCellLocked(i))
        {
          cells[i] |= 0x10;
          // 0x18ffff keeps the face, marks, same-face links and the two downward occupancy links,
          // and drops the upward and sideways ones.
          cells[i] &= 0x18ffff;
          count++;
        }
      }
      
      // снимаем пометку с тех, что лежат на непомеченных соседях снизу
      for (int i = 59; i >= 0; i--)  
      {
        // Scanning from 59 down handles the bottom row first, so a cell's lower neighbours already
        // carry their final mark when it is checked.
        if (cells[i] > 0)
        {      
          if ((cells[i] & 0x40) == 0x40)
          {
            // The 0x40 flag only caches results within one call; clearing it here makes the next
            // call start fresh.
            cells[i] &= ~0x40;
          }

          if ((cells[i] & 0x10) == 0x10)
          {
            index = 0;
            if (cells[i / 6*6 + 6 - 1] == -1)
            {
              index = 1;
            } 

            // Downward link bits are set only for rows above the last, and "&&" tests them first,
            // so these reads stay inside the array.
            if (((cells[i] & 0x080000) > 0) && (cells[i + 6 + index] > 0) &&
                 ((cells[i + 6 + index] & 0x10) == 0x00))
            {
              cells[i] &= ~0x10;                 
              count--;                    
            }
           else if (((cells[i] & 0x100000) > 0) && (cells[i + 5 + index] > 0) &&
                   ((cells[i + 5 + index] & 0x10) == 0x00))
            {
              cells[i] &= ~0x10;
              count--;
            }
          }
        }  
      }
      
      diceLeft -= count;
    }
    
    return count;          
  }
  
  /**
   * Помечает связанные ячейки того же цвета и возвращает их количество
   * @param cell
   * @return количество новых помеченных ячеек
   */
  private static final int countConnected(int cell)
  {
    int count = 0, index, bit;
    
    index = 0;
    if (cells[(cell / 6)*6 + 6 - 1] == -1)
    {
      index = 1;
    } 

    // если у ячейки есть соседи того же цвета
    if ((cells[cell] & 0x00ff00) >= 0x000100)
    {
      if ((cells[cell] & 0x10) == 0x10)
      {
        // уже посчитано было
      } else
      {
        cells[cell] |= 0x10;
        count++;              
      }    

      // Bits 0x0100 to 0x2000 map to up-left, up-right, right, down-right, down-left and left.
      // Each bit is cleared before it is followed, and a cell is counted only when it gets its
      // 0x10 mark. Three equal faces in a row therefore count 1 + 1 + 1 = 3, and the walk back
      // from the middle adds 0.
      for (int i = 0x000100; i < 0x004000; i <<= 1)
      {
        if (((bit = (cells[cell] & 0x00ff00 & i)) > 0))
        {
          // удаляем эту маску        
          cells[cell] &= ~bit;

          // переходим к соответствующему соседу
          if (((bit & 0x000100) == 0x000100))        
          {
            count += countConnected(cell - 7 + index);
          } else if (((bit & 0x000200) == 0x000200))
          {
            count += countConnected(cell - 6 + index);
          } else if (((bit & 0x000400) == 0x000400))
          {
            count += countConnected(cell + 1);              
          } else if (((bit & 0x000800) == 0x000800))
          {
            count += countConnected(cell + 6 + index);
          } else if (((bit & 0x001000) == 0x001000))
          {
            count += countConnected(cell + 5 + index);
          } else if (((bit & 0x002000) == 0x002000))
          {
            count += countConnected(cell - 1);              
          }
        }
      }    
    }
    
    return count;                                 
  }

  /**
   * Проверяет, держится ли ячейка через соседей за верхний край поля
   * @param cell
   * @return true, если ячейка держится
   */
  private static final boolean isCellLocked(int cell)
  {
    int index, bit;
    boolean res = false;
    
    if (cells[cell] == -1)
    {
      return true;        
    }
        
    if ((cell >= 0) && (cell < 6))
    {
      return true;        
    }

    // ячейка уже отмечена как держащаяся
    if ((cells[cell] & 0x40) == 0x40)
    {
      return true;
    }

    // смещение для короткой строки
    index = 0;
    if (cells[(cell / 6)*6 + 6 - 1] == -1)
    {
      index = 1;
    }
    
    // Only the up-left, up-right, right and left links are followed. The two downward bits are in
    // the loop range but match no branch, so support is sought only above or beside.
    for (int i = 0x010000; i < 0x400000; i <<= 1)
    {
      if (((bit = (cells[cell] & 0xff0000 & i)) > 0))
      {
        // временно снимаем связь, чтобы не вернуться обратно
        if (bit == 0x010000)
        {
          // Clearing the link for the duration of the call stops this visit from stepping straight
          // back along it. The bit is restored afterwards, so only the 0x40 flag is left behind.
          cells[cell] &= ~bit;
          res = isCellLocked(cell - 7 + index);
          cells[cell] |= bit;
        } else if (bit == 0x020000)
        {
          cells[cell] &= ~bit;
          res =  isCellLocked(cell - 6 + index);
          cells[cell] |= bit;
        } else if (bit == 0x040000)
        {
          cells[cell] &= ~bit;
          res = isCellLocked(cell + 1);
          cells[cell] |= bit;
        } else if (bit == 0x200000)
        {
          cells[cell] &= ~bit;
          res = isCellLocked(cell - 1);
          cells[cell] |= bit;
        }              
              
        // если сосед держится
        if (res == true)
        {
          // то отмечаем и наш кубик
          cells[cell] |= 0x40;
          break;
        }      
      }
    }
      
    return res;
  }

  /**
   * Очистить ячейку и разлинковать все поля вокруг
   * @param cell
   */
  public static final void clearCell(int cell)
  {  
    int index;

    // смещение для короткой строки
    index = 0;
    if (cells[cell / 6*6 + 6 - 1] == -1)
    {
      index = 1;
    }
    
    // верх влево
    if ((cells[cell] & 0x10000) == 0x10000)
    {
      // Each link is removed from the neighbour's opposite side; up-left 0x010000 here pairs with
      // down-right 0x080000 there.
      cells[cell - 7 + index] &= ~0x80000;
    }
    if ((cells[cell] & 0x20000) == 0x20000)
    {
      cells[cell - 6 + index] &= ~0x100000;
    }
    if ((cells[cell] & 0x40000) == 0x40000)
    {
      cells[cell + 1] &= ~0x200000;
    }
    if ((cells[cell] & 0x80000) == 0x80000)
    {
      cells[cell + 6 + index] &= ~0x10000;
    }
    if ((cells[cell] & 0x100000) == 0x100000)
    {
      cells[cell + 5 + index] &= ~0x20000;
    }
    if ((cells[cell] & 0x200000) == 0x200000)
    {
      cells[cell - 1] &= ~0x40000;                
    }
    // убираем все остальное отовсюду
    cells[cell] = 0;
  }
              
  /**
   * Собирает в маску значения кубиков, встреченных при обходе поля
   */
  private static final void findStart()
  {      
        faceMask = 0;    

        // Rows 8 up to 0 are tried from column 0. The first walk that ends returns from the whole
        // method, so only that walk fills the mask and the fallback below is skipped.
        for (int c = 8; c >= 0; c--)
        {
            // для каждой строки
          int index = c*6;
            if ((cells[index] & 0x0f) > 0)
            {
              direction = 0;
              if (cells[index + 5] == -1)
              {
                direction = 1;                
              }
              // обходим связанные ячейки
              for (int r = 0; r < 60; r++)
              {
                index = nextCell(index);
                if (index < 0) { return; }
              }
            }              
        }

        // затем обходим верхнюю строку поля
        for (int c = 0; c < 6; c++)
        {
          if (cells[c] == -1) { break; }
          if ((cells[c] & 0x0f) > 0)
          {
            direction = 2;
            // обходим связанные ячейки
            for (int r = 0; r < 60; r++)
            {
              c = nextCell(c);
              if (c < 0) { return; }
            }                
          }                
        }            
        
        // Reached only when no walk ended. Unless face 5 was seen, the mask becomes face 1 alone.
        if ((faceMask & 0x10) == 0x0)
        {
          faceMask = 0x01;
        } 
  }
  
  /**
   * Расчитывает направление так, чтобы оно вело к следующему заполненному элементу поля
   * или -1, если путь исчерпан
   * @param cell
   * @return индекс следующей ячейки или -1
   */
  private static int nextCell(int cell)
  {      
      int row, col, i = cell;
      // разворачиваемся
      direction -= 3;
      if (direction < 0) { direction += 6; };
      
      // отмечаем значение текущего кубика в маске
      if (cells[cell] > 0) { faceMask |= (0x01 << ((cells[cell] & 0x0f) - 1)); }
      // перебираем шесть направлений
      for (int r = 5; r >= 0; r--)
      {
        // смещение для короткой строки
        row = 0;
        if (cells[(cell / 6)*6 + 6 - 1] == -1)
        {
          row = 1; 
        }                   

        // меняем угол
        direction--;
        if (direction < 0) { direction += 6; };
        
        if (direction == 0) { i = cell - 7 + row; } else
        if (direction == 1) { i = cell - 6 + row; } else
        if (direction == 2) { i = cell + 1; } else
        if (direction == 3) { i = cell + 6 + row; } else
        if (direction == 4) { i = cell + 5 + row; } else          
        if (direction == 5) { i = cell - 1; };                                  

        
        // проверим выход
        if ((row == 1) ? (cell > (cell / 6)*6 + 6 - 2) : (cell > (cell / 6)*6 + 6 - 1)) { return -1; }
        if (i < 0)  
        { 
          // ищем следующую заполненную ячейку в верхней строке
          col = cell;
          col++;
          do
          {
            col++;
            if (col > 5) { return -1; }            
          } while ((cells[col] & 0x0f) <= 0);
          direction = 2;
          return col;
        }
        if (i >= 60) { return -1; }
        // A blocked neighbour reads 15 here and is returned. It adds no face, because the mark
        // above needs cells[cell] > 0.
        if ((cells[i] & 0x0f) > 0) { return i; }              
      }
    return -1;
  }
}
