<?php
$scenario->group('smoke');
echo "I open the login page\n";
echo "I see 'Welcome'\n";
