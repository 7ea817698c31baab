<?php
$scenario->group("search");
echo "I search for 'codeception'\n";
echo "I see 3 results\n";
